/*
 * Looks up song previews on the iTunes search service and ranks them against locally known tracks.
 * The public calls each start a new thread and post their answer to the main thread through one
 * shared Handler. searchSync does the blocking work: it checks a SharedPreferences cache keyed by
 * the normalized term, spaces network requests at least 350 ms apart, and parses the JSON into
 * Track objects. searchBestForTrack runs several queries built from one local track and keeps the
 * candidate with the highest score. init should be called first, because without a context neither
 * the cache nor the blacklist check runs.
 */
package com.zalvarex.titrat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بحث معاينات عبر iTunes بلا مفتاح.
 * ملاحظة: أي نتيجة بلا previewUrl تُصفّى.
 */
public final class Itunes {
    /**
     * Lowest score, on score's 0 to 100 scale, that searchBestForTrack will hand back; a candidate
     * that matches only the artist reaches at most 25, so it never passes.
     */
    public static final int MIN_CONFIDENCE = 32;

    /**
     * Both methods are called on the main thread, not on the worker thread that ran the search.
     */
    public interface Callback {
        void onResults(List<Track> results);

        void onError(String message);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * While this is null, cachePrefs returns null and searchBestForTrack skips the blacklist
     * filter.
     */
    private static Context appCtx;
    /**
     * Seven days in milliseconds, which is 604,800,000.
     */
    private static final long CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000;

    public static void init(Context context) {
        // Storing the application context keeps the static field from holding a shorter-lived
        // component such as an activity.
        appCtx = context.getApplicationContext();
    }

    private static SharedPreferences cachePrefs() {
        return appCtx == null ? null
                : appCtx.getSharedPreferences("titrat_itunes_cache", Context.MODE_PRIVATE);
    }

    // تأخير أدنى بين الطلبات المتتالية
    private static long lastRequestMs = 0;

    public static void search(final String term, final int limit, final Callback cb) {
        new Thread(() -> {
            try {
                List<Track> out = searchSync(term, limit);
                // Only an empty first result triggers the retries below; an exception from any
                // attempt goes straight to onError.
                if (out.isEmpty()) {
                    // فراغ: حاول بتقليل كلمات البحث تدريجياً ليزيد فرص المطابقة الجزئية
                    String[] words = term.trim().split("\\s+");
                    // Drops trailing words one at a time and stops at the first non-empty result,
                    // so "a b c" tries "a b" and then "a"; a one-word or blank term gets no retry.
                    for (int cut = words.length - 1; cut >= 1 && out.isEmpty(); cut--) {
                        StringBuilder shorter = new StringBuilder();
                        for (int i = 0; i < cut; i++) {
                            if (i > 0) shorter.append(' ');
                            shorter.append(words[i]);
                        }
                        out = searchSync(shorter.toString(), limit);
                    }
                }
                // out is reassigned in the loop, so it is copied into a final local that the
                // lambda can capture.
                final List<Track> finalOut = out;
                MAIN.post(() -> cb.onResults(finalOut));
            } catch (Exception e) {
                MAIN.post(() -> cb.onError("تعذّر الاتصال بخدمة البحث. تأكد من الإنترنت وحاول تاني."));
            }
        }).start();
    }

    public interface BestCallback {
        void onFound(Track best);
    }

    /**
     * ابحث عن أفضل معاينة مطابقة لأغنية من الفهرس المحلي عبر iTunes.
     * يجرب عدة صيغ بحث ويتوقف عند نتيجة ممتازة، ويرفض ما دون الحد الأدنى للثقة.
     */
    public static void searchBestForTrack(final Track local, final BestCallback cb) {
        // Query order is the stored search term, then album, cleaned title and artist;
        // addCandidate drops nulls, blanks and duplicates, so an album equal to the title is
        // searched once.
        final List<String> queries = new ArrayList<>();
        addCandidate(queries, local.searchTerm);
        addCandidate(queries, local.album);
        addCandidate(queries, cleanTitle(local.title));
        addCandidate(queries, local.artist);
        new Thread(() -> {
            Track best = null;
            for (String query : queries) {
                try {
                    List<Track> results = searchSync(query, 10);
                    for (Track candidate : results) {
                        // Candidates whose preview URL the Store reports as blacklisted are
                        // skipped.
                        if (appCtx != null
                                && Store.get(appCtx).isBlacklisted(candidate.previewUrl)) {
                            continue;
                        }
                        // The score is written into the candidate itself, and best holds the
                        // highest score across all queries so far, not only the current query.
                        candidate.confidence = score(candidate, local);
                        if (best == null || candidate.confidence > best.confidence) {
                            best = candidate;
                        }
                    }
                    // A score of 75 or more ends the search early; otherwise every query runs, and
                    // a query that throws is skipped.
                    if (best != null && best.confidence >= 75) break; // نتيجة ممتازة تكفي
                } catch (Exception ignored) {
                    // نجرب الصيغة التالية
                }
            }
            // With no candidate, or a best score below MIN_CONFIDENCE, the callback receives null.
            final Track result = best != null && best.confidence >= MIN_CONFIDENCE
                    ? best : null;
            MAIN.post(() -> cb.onFound(result));
        }).start();
    }

    private static void addCandidate(List<String> list, String value) {
        if (value == null) return;
        String trimmed = value.trim();
        if (!trimmed.isEmpty() && !list.contains(trimmed)) list.add(trimmed);
    }

    private static String cleanTitle(String title) {
        if (title == null) return "";
        // Removes one listed prefix word and the whitespace after it, only at the very start of
        // the title.
        return title.replaceFirst("^(تتر|موسيقى)\\s+", "").trim();
    }

    /** تطبيع عربي+لاتيني: إزالة حركات/تطويل، توحيد الهمزات والحروف المتشابهة، استبدال الترقيم بمسافة. */
    static String normalize(String s) {
        if (s == null) return "";
        String n = s.toLowerCase(Locale.ROOT);
        n = n.replaceAll("[\\u064B-\\u0652\\u0640]", ""); // تشكيل + تطويل
        n = n.replace('إ', 'ا').replace('أ', 'ا').replace('آ', 'ا');
        n = n.replace('ة', 'ه').replace('ى', 'ي').replace('ؤ', 'و').replace('ئ', 'ي');
        // Anything that is not a letter, digit or space becomes a space, and the next line
        // collapses runs of spaces, so "Ahmed's Song!" gives "ahmed s song".
        n = n.replaceAll("[^\\p{L}\\p{N} ]", " "); // أي ترقيم -> مسافة
        n = n.replaceAll("\\s+", " ").trim();
        return n;
    }

    private static Set<String> tokens(String s) {
        Set<String> set = new HashSet<>();
        for (String part : normalize(s).split(" ")) {
            // Words shorter than two characters are dropped, so the lone "s" in "ahmed s song"
            // does not count.
            if (part.length() >= 2) set.add(part);
        }
        return set;
    }

    /** نسبة كلمات a الموجودة في b (0..1). */
    private static double overlap(Set<String> a, Set<String> b) {
        // An empty set gives 0 instead of a division by zero, so a local track with no usable
        // album words earns nothing from the album.
        if (a.isEmpty()) return 0;
        int hit = 0;
        for (String w : a) if (b.contains(w)) hit++;
        // For example, a = {love, story, theme} with b holding love and story gives 2/3, about
        // 0.67.
        return (double) hit / a.size();
    }

    /**
     * نسبة تطابق 0..100 بين نتيجة iTunes ومعرفة المحلي.
     * الشرط الحاكم هو ارتباطها بالألبوم/العنوان (وليس توافق المغني وحده).
     */
    static int score(Track candidate, Track local) {
        String candText = candidate.title + " " + candidate.album;
        Set<String> text = tokens(candText);
        Set<String> album = tokens(local.album);
        Set<String> title = tokens(cleanTitle(local.title));
        Set<String> artist = tokens(local.artist);
        // The local artist is matched against the candidate's artist, title and album together, so
        // an artist named only in the title still counts.
        Set<String> artistText = tokens(candidate.artist + " " + candText);

        double albumHit = overlap(album, text);
        double titleHit = overlap(title, text);
        double artistHit = overlap(artist, artistText);

        // ارتباط الألبوم/العنوان هو الأساس — واحتواء الاسم المطبّع كاملاً داخل النص يُعدّ تطابقاً قوياً:
        double base = Math.max(albumHit, titleHit);
        String candNorm = normalize(candText);
        String localAlbumNorm = normalize(local.album);
        String localTitleNorm = normalize(cleanTitle(local.title));
        // Containment compares whole normalized strings to catch matches the token sets miss;
        // empty local names are excluded because an empty string is contained in any text.
        boolean contained = (!localAlbumNorm.isEmpty() && candNorm.contains(localAlbumNorm))
                || (!localTitleNorm.isEmpty() && candNorm.contains(localTitleNorm));
        if (contained) {
            base = Math.max(base, 0.95);
        }
        // المغني عامل مؤكد إضافي (لا يكفي وحده لإثبات نفس الأغنية)
        double score = 0.75 * base + 0.25 * artistHit;
        // The base weighs 0.75 and the artist 0.25: base 1 with artist 1 gives 100, and base 0.5
        // with no artist gives 37.5, which rounds to 38. With base 0 the score stays at 0.25 or
        // less, which is 25, below MIN_CONFIDENCE.
        if (base == 0) {
            // صدفة مغني بلا أي ارتباط بالألبوم/العنوان = مستحيل رفعه فوق الحد
            score = Math.min(score, 0.25);
        }
        return (int) Math.round(score * 100);
    }

    // للاستدعاء خارج الخيط الرئيسي.
    public static List<Track> searchSync(String term, int limit) throws Exception {
        // كاش: تكرار نفس البحث خلال مدة الصلاحية لا يكلف أي طلب
        String cacheKey = "q:" + normalize(term) + "|" + limit;
        // A cached body younger than CACHE_TTL_MS is parsed and returned with no network call or
        // delay; terms that normalize alike and use the same limit share one entry.
        SharedPreferences prefs = cachePrefs();
        if (prefs != null) {
            String cached = prefs.getString(cacheKey, null);
            long at = prefs.getLong(cacheKey + ":at", 0);
            if (cached != null && System.currentTimeMillis() - at < CACHE_TTL_MS) {
                // Parsing with the raw term gives the results the term actually asked for, even
                // when the cached body came from a differently spelled query.
                return parseResults(cached, term);
            }
        }
        // Keeps at least 350 ms between network requests: if the last one was 100 ms ago, this
        // sleeps 250 ms. lastRequestMs is one static shared by all search threads, so the class
        // lock lets one thread at a time read, wait and set it.
        synchronized (Itunes.class) {
            long wait = 350 - (System.currentTimeMillis() - lastRequestMs);
            if (wait > 0) Thread.sleep(wait);
            lastRequestMs = System.currentTimeMillis();
        }
        // The titrat.itunes system property points the base address at another server, such as the
        // stand-in in stubs/.
        String url = System.getProperty("titrat.itunes", "https://itunes.apple.com") + "/search?term="
                + URLEncoder.encode(term, "UTF-8") + "&country=EG&entity=song&limit=" + limit;
        // Connect timeout is 12 s and read timeout 15 s; a timeout or an HTTP error status throws
        // out of this method, after the reader and the connection are closed.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Titrat/2.0 (Android; owner Jane Doe)");
            br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            if (br != null) br.close();
            conn.disconnect();
        }
        // Only a non-empty body is cached, and a failed request throws before this point, so it
        // stores nothing.
        if (prefs != null && sb.length() > 0) {
            prefs.edit().putString(cacheKey, sb.toString())
                    .putLong(cacheKey + ":at", System.currentTimeMillis()).apply();
        }
        return parseResults(sb.toString(), term);
    }

    private static List<Track> parseResults(String jsonStr, String searchTerm) throws Exception {
        List<Track> out = new ArrayList<>();
        JSONObject root = new JSONObject(jsonStr);
        JSONArray results = root.optJSONArray("results");
        // A response without a results array yields an empty list, while malformed JSON throws.
        if (results == null) return out;
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            String preview = o.optString("previewUrl", "");
            if (preview.isEmpty()) continue; // لا معاينة = لا عرض
            Track t = new Track();
            // A missing trackId gives the key "itunes:0".
            t.key = "itunes:" + o.optLong("trackId", 0);
            t.title = o.optString("trackName", "");
            t.artist = o.optString("artistName", "");
            t.album = o.optString("collectionName", "");
            t.previewUrl = preview;
            t.storeUrl = o.optString("trackViewUrl", "");
            t.matchedTitle = t.title;
            t.matchedArtist = t.artist;
            // Replaces the 100x100bb size token in the artwork URL with 400x400bb; a URL without
            // that token is kept unchanged.
            t.artworkUrl = o.optString("artworkUrl100", "").replace("100x100bb", "400x400bb");
            t.searchTerm = searchTerm;
            // Title and artist are joined by a space and trimmed, so a missing artist leaves no
            // trailing space.
            t.ytQuery = (t.title + " " + t.artist).trim();
            out.add(t);
        }
        return out;
    }
}
