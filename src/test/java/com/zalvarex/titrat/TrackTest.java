/*
 * Checks Track's JSON round trip, its derived key, its confidence label and its Apple Music link.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void jsonRoundTripAndDerivedKeys() throws Exception {
        Track t = Catalog.byId(3).track();
        t.album = "al";
        t.previewUrl = "p";
        t.artworkUrl = "w";
        t.ytQuery = "y";
        t.storeUrl = "s";
        t.confidence = 88;
        t.matchedTitle = "mt";
        t.matchedArtist = "ma";
        // Writing, reading and writing again must give the same JSON with every field set.
        assertEquals(t.toJson().toString(), Track.fromJson(t.toJson()).toJson().toString());
        // With no key stored, fromJson derives one: "cat:" and the catalogue id, otherwise "t:"
        // with title and artist joined by |, and an empty key for null.
        assertEquals("cat:12", Track.fromJson(new JSONObject().put("catalogId", 12)).key);
        assertEquals("t:X|Y", Track.fromJson(new JSONObject().put("title", "X").put("artist", "Y")).key);
        assertEquals("", Track.fromJson(null).key);
    }

    @Test
    public void confidenceLabelThresholds() {
        Track t = new Track();
        // Confidence 0 gives no label, and the test pins 75 as strong, 50 as medium and 49 as
        // weak.
        assertEquals("", t.confidenceLabel());
        t.confidence = 75;
        assertEquals("●●● مطابقة قوية 75٪", t.confidenceLabel());
        t.confidence = 50;
        assertEquals("●●○ مطابقة متوسطة 50٪", t.confidenceLabel());
        t.confidence = 49;
        assertEquals("●○○ مطابقة ضعيفة 49٪", t.confidenceLabel());
    }

    @Test
    public void appleMusicUrl() {
        Track t = new Track();
        t.title = "A B";
        // Without storeUrl the link is a search for the title with its space form-encoded as +,
        // and with storeUrl that address comes back as is.
        assertEquals("https://music.apple.com/eg/search?term=A+B", t.appleMusicUrl());
        t.storeUrl = "https://music.example/eg/song/1";
        assertEquals("https://music.example/eg/song/1", t.appleMusicUrl());
    }
}
