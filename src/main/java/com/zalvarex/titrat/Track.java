/*
 * Holds one song as public mutable fields and converts it to and from JSON, which is the form
 * Store saves. fromJson uses the same key names as toJson, fills absent fields with defaults, and
 * builds an identity key when none was stored. confidenceLabel and appleMusicUrl turn fields into
 * text for display and links.
 */
package com.zalvarex.titrat;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** الأغنية الموحّدة، قابلة للتحويل من JSON وإليه. */
public final class Track {
    /**
     * Identity used by Store when matching favourites, recent plays, playlists and the blacklist.
     */
    public String key = "";          // مفتاح ثابت لتخزين المفضلة
    public int catalogId = -1;
    public String title = "";
    public String artist = "";
    public String album = "";
    public String previewUrl = "";   // رابط سماع المقطع
    public String artworkUrl = "";   // رابط الغلاف (قد يكون فارغًا)
    public String searchTerm = "";
    public String ytQuery = "";
    public String section = "";
    public String storeUrl = "";
    public int confidence = -1;      // 0-100: ثقة المطابقة (-1 = غير معروف)
    public String matchedTitle = "";
    public String matchedArtist = "";

    public boolean hasPreview() { return previewUrl != null && !previewUrl.isEmpty(); }

    /**
     * The key names written here must stay identical to those read in fromJson, or saved tracks
     * lose fields on reload.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("key", key);
            o.put("catalogId", catalogId);
            o.put("title", title);
            o.put("artist", artist);
            o.put("album", album);
            o.put("previewUrl", previewUrl);
            o.put("artworkUrl", artworkUrl);
            o.put("searchTerm", searchTerm);
            o.put("ytQuery", ytQuery);
            o.put("section", section);
            o.put("storeUrl", storeUrl);
            o.put("confidence", confidence);
            o.put("matchedTitle", matchedTitle);
            o.put("matchedArtist", matchedArtist);
        } catch (JSONException ignored) {}
        return o;
    }

    public static Track fromJson(JSONObject o) {
        Track t = new Track();
        // A null object gives a default Track whose key stays empty, because it returns before the
        // key is derived.
        if (o == null) return t;
        t.key = o.optString("key", "");
        t.catalogId = o.optInt("catalogId", -1);
        t.title = o.optString("title", "");
        t.artist = o.optString("artist", "");
        t.album = o.optString("album", "");
        t.previewUrl = o.optString("previewUrl", "");
        t.artworkUrl = o.optString("artworkUrl", "");
        t.searchTerm = o.optString("searchTerm", "");
        t.ytQuery = o.optString("ytQuery", "");
        t.section = o.optString("section", "");
        t.storeUrl = o.optString("storeUrl", "");
        t.confidence = o.optInt("confidence", -1);
        t.matchedTitle = o.optString("matchedTitle", "");
        t.matchedArtist = o.optString("matchedArtist", "");
        // A missing key is built from catalogId when it is zero or more, e.g. "cat:12"; otherwise
        // from title and artist, so catalogId -1, title "X" and artist "Y" give "t:X|Y".
        if (t.key.isEmpty()) t.key = t.catalogId >= 0 ? "cat:" + t.catalogId : "t:" + t.title + "|" + t.artist;
        return t;
    }

    /** وسم ثقة المطابقة لعرضه للمستمع. */
    public String confidenceLabel() {
        // Negative values show nothing. 80 shows as strong, 60 as medium and 30 as weak, with
        // thresholds at 75 and 50.
        if (confidence < 0) return "";
        if (confidence >= 75) return "●●● مطابقة قوية " + confidence + "٪";
        if (confidence >= 50) return "●●○ مطابقة متوسطة " + confidence + "٪";
        return "●○○ مطابقة ضعيفة " + confidence + "٪";
    }

    /** رابط ويب لصفحة Apple Music أو للبحث فيها. */
    public String appleMusicUrl() {
        // A stored store link wins. Otherwise title and artist are trimmed and form-encoded, so "A
        // B" with an empty artist becomes "A+B"; if encoding throws, the raw text is used.
        if (storeUrl != null && !storeUrl.isEmpty()) return storeUrl;
        String q = (title + " " + artist).trim();
        try {
            q = URLEncoder.encode(q, "UTF-8");
        } catch (Exception ignored) {}
        return "https://music.apple.com/eg/search?term=" + q;
    }
}
