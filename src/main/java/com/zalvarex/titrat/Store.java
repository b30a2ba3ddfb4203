/*
 * Keeps the user's local data in one private SharedPreferences file: favourites, recent plays,
 * named playlists, player settings, a blacklist, listening and quiz statistics, display settings,
 * and a JSON backup and restore. Lists and statistics are stored as JSON strings. Each change
 * reads and parses the whole stored value, edits that copy, and writes it all back with apply().
 * Parse and write exceptions are swallowed, so reads return whatever was parsed before the error
 * and a failed write leaves the stored value as it was. All access goes through one lazily created
 * instance.
 */
package com.zalvarex.titrat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** تخزين محلي: المفضلة والقوائم وآخر استماع. */
public final class Store {
    private static final String PREFS = "titrat_store";
    private static Store instance;
    private final SharedPreferences prefs;

    private Store(Context context) {
        // Uses the application context, so the shared instance does not hold on to whichever
        // context first created it.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized Store get(Context context) {
        // The method is synchronized, so concurrent first calls build only one instance; the
        // context passed to any later call is ignored.
        if (instance == null) instance = new Store(context);
        return instance;
    }

    // ===== المفضلة =====
    public List<Track> favorites() { return readTracks("favorites"); }

    /**
     * Reparses the whole favourites list on every call and compares by key.
     */
    public boolean isFavorite(String key) {
        for (Track t : favorites()) if (t.key.equals(key)) return true;
        return false;
    }

    /** يبدّل الحالة ويعيد الحالة الجديدة. */
    public boolean toggleFavorite(Track track) {
        // Matching is by key. A match is removed and false is returned; otherwise the track is
        // inserted at the front, so the newest favourites come first, and true is returned.
        List<Track> list = favorites();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).key.equals(track.key)) {
                list.remove(i);
                writeTracks("favorites", list);
                return false;
            }
        }
        list.add(0, track);
        writeTracks("favorites", list);
        return true;
    }

    // ===== آخر استماع =====
    public List<Track> recent() { return readTracks("recent"); }

    public void addRecent(Track track) {
        List<Track> list = recent();
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited; every earlier copy of the key goes.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).key.equals(track.key)) list.remove(i);
        }
        // The newest entry goes first, then the oldest entries are trimmed to keep at most 40.
        // With 40 stored and a new key added, the size reaches 41 and the last entry is dropped.
        list.add(0, track);
        while (list.size() > 40) list.remove(list.size() - 1);
        writeTracks("recent", list);
    }

    /**
     * Stores an empty array rather than removing the key, so later reads parse "[]".
     */
    public void clearRecent() { writeTracks("recent", new ArrayList<Track>()); }

    // ===== قوائم العرض المخصصة =====
    public static final class Playlist {
        /**
         * Playlists are looked up by exact, case-sensitive name. Only createPlaylist checks that
         * names are unique.
         */
        public String name;
        public List<Track> tracks = new ArrayList<>();
    }

    public List<Playlist> playlists() {
        List<Playlist> out = new ArrayList<>();
        try {
            // The catch sits outside the loop, so one malformed entry stops parsing and returns
            // only the playlists read before it.
            JSONArray arr = new JSONArray(prefs.getString("playlists", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Playlist p = new Playlist();
                p.name = obj.optString("name", "قائمة");
                JSONArray ta = obj.optJSONArray("tracks");
                if (ta != null) {
                    for (int j = 0; j < ta.length(); j++) p.tracks.add(Track.fromJson(ta.getJSONObject(j)));
                }
                out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public void savePlaylists(List<Playlist> lists) {
        try {
            JSONArray arr = new JSONArray();
            for (Playlist p : lists) {
                JSONObject obj = new JSONObject();
                obj.put("name", p.name);
                JSONArray ta = new JSONArray();
                for (Track t : p.tracks) ta.put(t.toJson());
                obj.put("tracks", ta);
                arr.put(obj);
            }
            // Replaces the whole stored array; if building it throws, nothing is written.
            prefs.edit().putString("playlists", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public boolean createPlaylist(String name) {
        List<Playlist> lists = playlists();
        // Returns false when a playlist with the same name exists, so import can tell new
        // playlists from existing ones.
        for (Playlist p : lists) if (p.name.equals(name)) return false;
        Playlist p = new Playlist();
        p.name = name;
        lists.add(p);
        savePlaylists(lists);
        return true;
    }

    public boolean addToPlaylist(String name, Track track) {
        List<Playlist> lists = playlists();
        for (Playlist p : lists) {
            if (p.name.equals(name)) {
                // Returns false when the track key is already in the playlist; the method also
                // returns false below when no playlist has this name. New tracks are appended at
                // the end.
                for (Track t : p.tracks) if (t.key.equals(track.key)) return false;
                p.tracks.add(track);
                savePlaylists(lists);
                return true;
            }
        }
        return false;
    }

    public void deletePlaylist(String name) {
        List<Playlist> lists = playlists();
        // Removes every playlist with this name and saves even when none matched.
        for (int i = lists.size() - 1; i >= 0; i--) if (lists.get(i).name.equals(name)) lists.remove(i);
        savePlaylists(lists);
    }

    public void removeFromPlaylist(String name, String trackKey) {
        List<Playlist> lists = playlists();
        for (Playlist p : lists) {
            if (p.name.equals(name)) {
                // Removes every copy of the key from each playlist with the given name.
                for (int i = p.tracks.size() - 1; i >= 0; i--) {
                    if (p.tracks.get(i).key.equals(trackKey)) p.tracks.remove(i);
                }
            }
        }
        savePlaylists(lists);
    }

    // ===== مشغّل متقدّم =====
    public boolean shuffle() { return prefs.getBoolean("shuffle", false); }
    public void setShuffle(boolean v) { prefs.edit().putBoolean("shuffle", v).apply(); }
    public int repeatMode() { return prefs.getInt("repeat", 0); }
    public void setRepeatMode(int v) { prefs.edit().putInt("repeat", v).apply(); }
    /**
     * Returns -1 when no preset has been stored.
     */
    public int eqPreset() { return prefs.getInt("eq_preset", -1); }
    public void setEqPreset(int v) { prefs.edit().putInt("eq_preset", v).apply(); }

    // ===== قائمة سوداء =====
    public boolean isBlacklisted(String key) {
        if (key == null || key.isEmpty()) return false;
        // The blacklist is one newline-delimited string, and the key is searched with a newline on
        // each side, so "ab" does not match inside "xab".
        return prefs.getString("blacklist", "").contains("\n" + key + "\n");
    }
    public void blacklist(String key) {
        if (key == null || key.isEmpty() || isBlacklisted(key)) return;
        // The first write starts from "\n", so after blacklisting "a" then "b" the value is
        // "\na\nb\n", and neighbouring keys share a delimiter.
        prefs.edit().putString("blacklist", prefs.getString("blacklist", "\n") + key + "\n").apply();
    }

    // ===== إحصائيات الاستماع المحلية =====
    public void recordPlay(Track t) {
        try {
            // The statistics form one JSON object holding a total, one counter map per bucket, and
            // a days map. For example, {"total":3,"byArtist":{"X":2,"Y":1},"days":{...}}.
            JSONObject s = new JSONObject(prefs.getString("stats", "{}"));
            s.put("total", s.optInt("total", 0) + 1);
            bump(s, "byTitle", t.title);
            bump(s, "byArtist", t.artist);
            if (t.section != null && !t.section.isEmpty()) bump(s, "bySection", t.section);
            // A composer is counted only when catalogId is positive, the catalog lookup returns an
            // item, and its composer is not the "—" placeholder.
            Catalog.Item cat = t.catalogId > 0 ? Catalog.byId(t.catalogId) : null;
            if (cat != null && cat.composer != null && !"—".equals(cat.composer)) bump(s, "byComposer", cat.composer);
            // A US locale keeps the digits ASCII; the date comes from the device's local time
            // zone.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            JSONObject days = s.optJSONObject("days");
            if (days == null) { days = new JSONObject(); s.put("days", days); }
            days.put(day, days.optInt(day, 0) + 1);
            prefs.edit().putString("stats", s.toString()).apply();
        } catch (Exception ignored) {}
    }
    private void bump(JSONObject s, String bucket, String key) throws Exception {
        // Skips empty keys and creates the bucket object the first time it is used.
        if (key == null || key.isEmpty()) return;
        JSONObject o = s.optJSONObject(bucket);
        if (o == null) { o = new JSONObject(); s.put(bucket, o); }
        o.put(key, o.optInt(key, 0) + 1);
    }
    public JSONObject stats() {
        try { return new JSONObject(prefs.getString("stats", "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    public int totalPlays() { return stats().optInt("total", 0); }
    /**
     * Sorts entries by count, highest first, and formats up to limit of them. {"A":3,"B":5} with
     * limit 1 gives "B — 5 مرة"; a limit of zero or less gives an empty list.
     */
    public List<String> topStats(String bucket, int limit) {
        List<String> out = new ArrayList<>();
        JSONObject o = stats().optJSONObject(bucket);
        if (o == null) return out;
        List<Map.Entry<String, Integer>> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            list.add(new AbstractMap.SimpleEntry<>(k, o.optInt(k, 0)));
        }
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) { return b.getValue() - a.getValue(); }
        });
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            out.add(list.get(i).getKey() + " — " + list.get(i).getValue() + " مرة");
        }
        return out;
    }
    public int listeningDays() {
        JSONObject days = stats().optJSONObject("days");
        // Counts the distinct dates that have at least one recorded play.
        return days == null ? 0 : days.length();
    }

    // ===== إحصائيات المسابقة وإعداد الخط والتباين =====
    public int quizBest() { return prefs.getInt("quiz_best", 0); }
    public int quizPlayed() { return prefs.getInt("quiz_played", 0); }
    public int quizCorrect() { return prefs.getInt("quiz_correct", 0); }
    public void recordQuiz(boolean win, int score) {
        // Reads the current values before the edit; the best score only rises, and the correct
        // count grows only on a win.
        prefs.edit()
            .putInt("quiz_played", quizPlayed() + 1)
            .putInt("quiz_correct", quizCorrect() + (win ? 1 : 0))
            .putInt("quiz_best", Math.max(quizBest(), score))
            .apply();
    }
    public float fontScale() { return prefs.getFloat("font_scale", 1.0f); }
    public void setFontScale(float v) { prefs.edit().putFloat("font_scale", v).apply(); }
    public boolean highContrast() { return prefs.getBoolean("high_contrast", false); }
    public void setHighContrast(boolean v) { prefs.edit().putBoolean("high_contrast", v).apply(); }

    // ===== استيراد / تصدير =====
    /** نسخة احتياطية كاملة بصيغة JSON. */
    public String exportJson() {
        // The backup holds fixed header fields plus favourites and playlists. Recent plays,
        // statistics and settings are not included. The output is indented by two spaces, and "{}"
        // is returned on failure.
        try {
            JSONObject root = new JSONObject();
            root.put("app", "تيترات");
            root.put("version", 2);
            root.put("owner", "سامر نبيل");
            root.put("downloadCode", "474747");

            JSONArray favs = new JSONArray();
            for (Track t : favorites()) favs.put(t.toJson());
            root.put("favorites", favs);

            JSONArray lists = new JSONArray();
            for (Playlist p : playlists()) {
                JSONObject o = new JSONObject();
                o.put("name", p.name);
                JSONArray ta = new JSONArray();
                for (Track t : p.tracks) ta.put(t.toJson());
                o.put("tracks", ta);
                lists.put(o);
            }
            root.put("playlists", lists);
            return root.toString(2);
        } catch (Exception e) {
            return "{}";
        }
    }

    /** يدمج محتوى نسخة JSON في المفضلة والقوائم، ويُرجع رسالة بما تم. */
    public String importJson(String json) {
        // Returns null when the text is not a JSON object. A malformed entry later on also returns
        // null, but changes already saved, such as playlists handled before it, stay.
        try {
            JSONObject root = new JSONObject(json);
            int addedFav = 0, addedTracks = 0, addedLists = 0;

            List<Track> favs = favorites();
            JSONArray farr = root.optJSONArray("favorites");
            if (farr != null) {
                for (int i = 0; i < farr.length(); i++) {
                    Track t = Track.fromJson(farr.getJSONObject(i));
                    boolean exists = false;
                    // Checks against the growing list, so a key repeated within the import is
                    // added only once; new favourites are appended at the end rather than the
                    // front.
                    for (Track x : favs) if (x.key.equals(t.key)) exists = true;
                    if (!exists && !t.title.isEmpty()) { favs.add(t); addedFav++; }
                }
                // Favourites are written in one go after the loop, so an error inside the loop
                // saves none of them.
                writeTracks("favorites", favs);
            }

            JSONArray larr = root.optJSONArray("playlists");
            if (larr != null) {
                for (int i = 0; i < larr.length(); i++) {
                    JSONObject o = larr.getJSONObject(i);
                    String name = o.optString("name", "").trim();
                    if (name.isEmpty()) continue;
                    // An existing playlist with this name is reused, so the imported tracks merge
                    // into it; each create and add call rereads and saves the playlists
                    // separately.
                    if (createPlaylist(name)) addedLists++;
                    JSONArray ta = o.optJSONArray("tracks");
                    if (ta != null) {
                        for (int j = 0; j < ta.length(); j++) {
                            Track t = Track.fromJson(ta.getJSONObject(j));
                            if (!t.title.isEmpty() && addToPlaylist(name, t)) addedTracks++;
                        }
                    }
                }
            }
            return "اتستورد: " + addedFav + " مفضلة، " + addedLists + " قائمة جديدة، "
                + addedTracks + " عملًا ✅";
        } catch (Exception e) {
            return null; // تعذّرت قراءة JSON
        }
    }

    // ===== مساعدات =====
    private List<Track> readTracks(String key) {
        // Returns the tracks parsed before any error, or an empty list.
        List<Track> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(Track.fromJson(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    private void writeTracks(String key, List<Track> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Track t : list) arr.put(t.toJson());
            prefs.edit().putString(key, arr.toString()).apply();
        } catch (Exception ignored) {}
    }
}
