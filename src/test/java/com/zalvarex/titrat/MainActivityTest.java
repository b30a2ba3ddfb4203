/*
 * Drives MainActivity through its views as a user would: it finds widgets by exact class in the
 * decor view's tree, types into the search field, clicks buttons, posters and rows, and waits on
 * the main looper for answers. The Store is reset before the activity is built, so the screen and
 * the assertions share one fresh instance.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Store store;
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        store = Robo.freshStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    @Test
    public void startShowsCatalogueWithThemeAndIcon() {
        // One poster per catalogue work and a single vinyl.
        assertEquals(Catalog.ITEMS.size(), Robo.views(root, PosterView.class).size());
        assertEquals(1, Robo.views(root, VinylView.class).size());
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        // The window background from the app's theme must resolve to this colour.
        assertEquals(0xFF0B1026, value.data);
        int icon = activity.getApplicationInfo().icon;
        assertEquals("ic_launcher", activity.getResources().getResourceEntryName(icon));
        assertNotNull(activity.getDrawable(icon));
    }

    /** The status line first, then one row per result. */
    private List<TextView> texts() throws Exception {
        // Robo.views matches the exact class, so buttons and the edit field are left out and the
        // status line is the first TextView, and the wait ends once it no longer shows the busy
        // mark.
        Robo.await(() -> !Robo.views(root, TextView.class).get(0).getText().toString().equals("…"));
        return Robo.views(root, TextView.class);
    }

    private List<TextView> searchFor(String term) throws Exception {
        Robo.views(root, EditText.class).get(0).setText(term);
        // The first Button is the search button and the second is the favourite button.
        Robo.views(root, Button.class).get(0).performClick();
        return texts();
    }

    @Test
    public void searchBestMatchAndPlayThroughTheScreen() throws Exception {
        Robo.useStub();
        assertEquals("مفيش نتايج للبحث ده.", searchFor("zzzz").get(0).getText().toString());
        List<TextView> shown = searchFor("حكايات");
        // The status line plus two result rows.
        assertEquals(3, shown.size());
        assertEquals("حكايات الحارة - سامي فؤاد", shown.get(1).getText().toString());

        // Poster 0 is catalogue work 1, and its best match shows as the status text with the
        // strong-match label and as one row.
        Robo.views(root, PosterView.class).get(0).performClick();
        shown = texts();
        assertTrue(shown.get(0).getText().toString().endsWith("●●● مطابقة قوية 100٪"));
        // Playing the row puts the catalogue Track, now carrying the matched preview, at the head
        // of recent plays and counts one play for its composer.
        shown.get(1).performClick();
        Track played = store.recent().get(0);
        assertEquals("cat:1", played.key);
        assertEquals("https://previews.example/1001.m4a", played.previewUrl);
        assertEquals(List.of("مراد الشاذلي — 1 مرة"), store.topStats("byComposer", 5));

        Robo.views(root, Button.class).get(1).performClick();
        assertTrue(store.isFavorite("cat:1"));
        // The spin runnable adds 3 degrees every 40 ms, so 200 ms of looper time turns the vinyl
        // past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(Robo.views(root, VinylView.class).get(0).rotationDeg() > 0);
    }
}
