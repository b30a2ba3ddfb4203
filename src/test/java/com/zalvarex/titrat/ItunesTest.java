/*
 * Checks Itunes search and best-match lookup against the local search server that Robo.useStub
 * starts, where each result or error arrives through a callback on the main looper. The search and
 * best helpers wait with Robo.await and return the first answer. setUp gives each test a fresh
 * Store and points Itunes at the server again, which undoes the unreachable address that some
 * tests set.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItunesTest {
    /**
     * The text both failure cases must show, compared as the whole onError message.
     */
    private static final String ERROR = "تعذّر الاتصال بخدمة البحث. تأكد من الإنترنت وحاول تاني.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Itunes.init(app);
        // A fresh Store keeps a blacklist entry from one test out of the next.
        Robo.freshStore();
        Robo.useStub();
    }

    /** The list of results, or the error message. */
    private static Object search(String term) throws Exception {
        // Holds either the result list or the error message, whichever callback fires first, while
        // await drives the main looper until one is there.
        List<Object> got = new ArrayList<>();
        Itunes.search(term, 10, new Itunes.Callback() {
            @Override public void onResults(List<Track> results) { got.add(results); }
            @Override public void onError(String message) { got.add(message); }
        });
        Robo.await(() -> !got.isEmpty());
        return got.get(0);
    }

    private static Track best(Track local) throws Exception {
        List<Track> got = new ArrayList<>();
        // got::add also receives null, so a miss still makes got non-empty and best returns null.
        Itunes.searchBestForTrack(local, got::add);
        Robo.await(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchGivesOnlySongsWithPreviews() throws Exception {
        // Of the songs matching this term only one has a preview, so the others are left out, and
        // that one result carries its preview, artwork and query from the response.
        List<Track> found = (List<Track>) search("أيام الصبا");
        assertEquals(1, found.size());
        Track t = found.get(0);
        assertEquals("itunes:1006", t.key);
        assertEquals("https://previews.example/1006.m4a", t.previewUrl);
        assertEquals("https://art.example/1006/400x400bb.jpg", t.artworkUrl);
        assertEquals("أيام الصبا (بيانو) رامي وهبة", t.ytQuery);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchRetriesWithoutTrailingWords() throws Exception {
        // The server needs every word of the term, so the full term finds nothing; the one result
        // shows that a second try without the trailing words reaches the song.
        List<Track> found = (List<Track>) search("رحلة النيل كاملة بالكلمات");
        assertEquals(1, found.size());
        assertEquals("رحلة النيل", found.get(0).title);
    }

    @Test
    public void noMatchIsEmptyAndFailureIsTheArabicMessage() throws Exception {
        assertEquals(List.of(), search("zzzz"));
        // Points Itunes at an address where the connection fails, so the search ends in onError
        // with ERROR.
        System.setProperty("titrat.itunes", "http://localhost:1");
        assertEquals(ERROR, search("قمر"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void repeatedTermComesFromTheCacheForSevenDays() throws Exception {
        assertEquals(1, ((List<Track>) search("Blue Nile")).size());
        System.setProperty("titrat.itunes", "http://localhost:1");
        // The server is unreachable here, so this answer must come from the cache, which shows
        // that case, doubled spaces and the trailing mark fold into the same key as the first
        // search, with the limit 10 in it.
        assertEquals(1, ((List<Track>) search("blue  nile!")).size());
        // Backdating the entry's stored time to eight days ago puts it past the seven-day limit,
        // so the next search goes to the network and fails.
        app.getSharedPreferences("titrat_itunes_cache", 0).edit()
                .putLong("q:blue nile|10:at", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        assertEquals(ERROR, search("Blue Nile"));
    }

    @Test
    public void bestMatchForCatalogueWorks() throws Exception {
        // Catalogue work 1 matches on both title and artist, which scores 100.
        Track strong = best(Catalog.byId(1).track());
        assertEquals("itunes:1001", strong.key);
        assertEquals(100, strong.confidence);
        // The artist's own song has no preview, so a title match by someone else wins at 75.
        Track titleOnly = best(Catalog.byId(4).track());
        assertEquals("itunes:1006", titleOnly.key);
        assertEquals(75, titleOnly.confidence);
        // Only the artist matches: at most 25, below MIN_CONFIDENCE.
        assertNull(best(Catalog.byId(5).track()));
    }

    @Test
    public void blacklistedPreviewIsKeptOutOfLaterMatches() throws Exception {
        // Blacklisting the preview of the 100-point match makes the next best song, 1002, the
        // answer.
        Store.get(app).blacklist("https://previews.example/1001.m4a");
        assertEquals("itunes:1002", best(Catalog.byId(1).track()).key);
    }
}
