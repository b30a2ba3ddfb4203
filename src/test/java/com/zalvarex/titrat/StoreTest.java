/*
 * Exercises Store's favourites, recent plays, playlists, player settings, blacklist, listening and
 * quiz stats, display settings and JSON backup, each test on a fresh Store from Robo.freshStore.
 * Tracks from the track helper have key "t:" plus the title and no catalogue id, unlike catalogue
 * tracks.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = Robo.freshStore();
    }

    private static Track track(String title) {
        Track t = new Track();
        t.key = "t:" + title;
        t.title = title;
        t.artist = "X";
        return t;
    }

    @Test
    public void favoritesToggleNewestFirst() {
        // toggleFavorite returns the new state: true when added, false when removed.
        assertTrue(store.toggleFavorite(track("a")));
        assertTrue(store.toggleFavorite(track("b")));
        assertEquals("b", store.favorites().get(0).title);
        assertTrue(store.isFavorite("t:a"));
        assertFalse(store.toggleFavorite(track("a")));
        assertFalse(store.isFavorite("t:a"));
        assertEquals(1, store.favorites().size());
    }

    @Test
    public void recentIsNewestFirstWithoutRepeatsAndAtMost40() {
        // After 45 adds only the newest 40 remain, s5 to s44; adding s10 again drops its old entry
        // and puts it first, giving s10, then s44 down to s5, still 40 entries.
        for (int i = 0; i < 45; i++) store.addRecent(track("s" + i));
        store.addRecent(track("s10"));
        List<Track> recent = store.recent();
        assertEquals(40, recent.size());
        assertEquals("s10", recent.get(0).title);
        assertEquals("s44", recent.get(1).title);
        assertEquals("s5", recent.get(39).title);
    }

    @Test
    public void playlistsCreateAddRemoveDelete() {
        assertTrue(store.createPlaylist("سهرة"));
        // A duplicate name, a track already in the list, or an unknown playlist each return false.
        assertFalse(store.createPlaylist("سهرة"));
        assertTrue(store.addToPlaylist("سهرة", track("a")));
        assertFalse(store.addToPlaylist("سهرة", track("a")));
        assertFalse(store.addToPlaylist("غيرها", track("a")));
        store.addToPlaylist("سهرة", track("b"));
        store.removeFromPlaylist("سهرة", "t:a");
        List<Track> tracks = store.playlists().get(0).tracks;
        assertEquals(1, tracks.size());
        assertEquals("b", tracks.get(0).title);
        store.deletePlaylist("سهرة");
        assertTrue(store.playlists().isEmpty());
    }

    @Test
    public void playerSettingsAreKept() throws Exception {
        // eqPreset is -1 until one is set.
        assertEquals(-1, store.eqPreset());
        store.setShuffle(true);
        store.setRepeatMode(2);
        store.setEqPreset(3);
        // A new Store instance reads the settings back from storage.
        Store again = Robo.freshStore();
        assertTrue(again.shuffle());
        assertEquals(2, again.repeatMode());
        assertEquals(3, again.eqPreset());
    }

    @Test
    public void blacklistMatchesWholeKeysOnly() {
        store.blacklist("ab");
        store.blacklist("cd");
        assertTrue(store.isBlacklisted("ab"));
        assertTrue(store.isBlacklisted("cd"));
        // "b" is part of "ab" but not a whole key, and the empty key was never added.
        assertFalse(store.isBlacklisted("b"));
        assertFalse(store.isBlacklisted(""));
    }

    @Test
    public void listeningStatsCountComposersFromTheCatalogue() {
        Track work = Catalog.byId(1).track();
        store.recordPlay(work);
        store.recordPlay(work);
        store.recordPlay(Catalog.byId(2).track()); // ملحن غير معروف "—"
        store.recordPlay(track("x"));              // catalogId -1
        // Four plays in total, but the composer list counts only work 1, twice, since work 2's
        // composer is "—" and the plain track has no catalogue entry; the section count of 3
        // covers the three catalogue plays.
        assertEquals(4, store.totalPlays());
        assertEquals(List.of("مراد الشاذلي — 2 مرة"), store.topStats("byComposer", 5));
        assertEquals(List.of("تتر حكايات الحارة — 2 مرة"), store.topStats("byTitle", 1));
        assertEquals(List.of("مسلسلات — 3 مرة"), store.topStats("bySection", 5));
        // A limit of 0 gives an empty list.
        assertTrue(store.topStats("byArtist", 0).isEmpty());
        // All plays fall on the same day, which counts as one listening day.
        assertEquals(1, store.listeningDays());
    }

    @Test
    public void quizStats() {
        store.recordQuiz(true, 7);
        store.recordQuiz(false, 3);
        assertEquals(2, store.quizPlayed());
        assertEquals(1, store.quizCorrect());
        // quizBest keeps the higher score, 7 over 3.
        assertEquals(7, store.quizBest());
    }

    @Test
    public void displaySettings() {
        assertEquals(1.0f, store.fontScale(), 0f);
        store.setFontScale(1.3f);
        store.setHighContrast(true);
        assertEquals(1.3f, store.fontScale(), 0f);
        assertTrue(store.highContrast());
    }

    @Test
    public void backupRoundTrip() {
        store.toggleFavorite(track("a"));
        store.createPlaylist("p");
        store.addToPlaylist("p", track("b"));
        String json = store.exportJson();
        store.toggleFavorite(track("a"));
        store.deletePlaylist("p");
        // The export holds the favourite and the playlist with track b, so after both are undone
        // the import brings them back and reports one of each.
        assertEquals("اتستورد: 1 مفضلة، 1 قائمة جديدة، 1 عملًا ✅", store.importJson(json));
        assertTrue(store.isFavorite("t:a"));
        assertEquals("b", store.playlists().get(0).tracks.get(0).title);
        // Importing the same data again finds everything present and reports zeros, and text that
        // is not JSON gives null.
        assertEquals("اتستورد: 0 مفضلة، 0 قائمة جديدة، 0 عملًا ✅", store.importJson(json));
        assertNull(store.importJson("ليس JSON"));
    }
}
