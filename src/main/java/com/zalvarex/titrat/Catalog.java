/*
 * The app's own catalogue of works: a fixed list of theme songs, each with its id, title, artist,
 * composer, year, the words Itunes searches for it and the section it belongs to. byId finds a
 * work by its id, track turns a work into the Track that Store and Itunes handle, and decadeColor
 * gives every decade its own accent colour for posters and the vinyl label.
 */
package com.zalvarex.titrat;

import java.util.Arrays;
import java.util.List;

/** فهرس التترات المحلي. */
public final class Catalog {
    public static final class Item {
        public final int id;
        public final String title;
        public final String artist;
        public final String composer;   // "—" = ملحن غير معروف
        public final int year;          // 0 = سنة غير معروفة
        public final String searchTerm;
        public final String section;

        Item(int id, String title, String artist, String composer, int year, String searchTerm, String section) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.composer = composer;
            this.year = year;
            this.searchTerm = searchTerm;
            this.section = section;
        }

        public Track track() {
            Track t = new Track();
            t.key = "cat:" + id;
            t.catalogId = id;
            t.title = title;
            t.artist = artist;
            t.searchTerm = searchTerm;
            t.section = section;
            return t;
        }
    }

    public static final List<Item> ITEMS = Arrays.asList(
        new Item(1, "تتر حكايات الحارة", "سامي فؤاد", "مراد الشاذلي", 1987, "حكايات الحارة سامي فؤاد", "مسلسلات"),
        new Item(2, "تتر بيت العيلة", "نادية حسن", "—", 1994, "بيت العيلة", "مسلسلات"),
        new Item(3, "موسيقى رحلة النيل", "فرقة الأمل", "كريم منصور", 1972, "رحلة النيل", "أفلام"),
        new Item(4, "تتر أيام الصبا", "هشام رياض", "ليلى سعيد", 2008, "أيام الصبا هشام رياض", "مسلسلات"),
        new Item(5, "تتر ليالي الشتا", "منى عادل", "—", 0, "ليالي الشتا", "مسلسلات"),
        new Item(6, "تتر شارع الورد", "عمرو ناجي", "مراد الشاذلي", 1963, "شارع الورد", "أفلام"));

    /** لون لكل عقد من الخمسينات إلى العشرينات؛ ما قبلها وما بعدها يأخذ أقرب عقد. */
    private static final int[] DECADES = {
        0xFF8E6FB5, 0xFF4F8FBF, 0xFFC0703A, 0xFF3FA37A, 0xFFB8475A, 0xFF3C9DB0, 0xFFD08A2E, 0xFF6C7BD9};

    public static Item byId(int id) {
        for (Item item : ITEMS) if (item.id == id) return item;
        return null;
    }

    public static int decadeColor(int year) {
        if (year <= 0) return 0xFFD4AF37; // سنة غير معروفة: الذهبي
        return DECADES[Math.max(0, Math.min(DECADES.length - 1, year / 10 - 195))];
    }
}
