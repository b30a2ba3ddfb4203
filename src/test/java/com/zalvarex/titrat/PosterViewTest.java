/*
 * Draws a PosterView into a bitmap with real graphics and checks the colour of its top band and
 * its content description.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterViewTest {
    private final PosterView poster = new PosterView(RuntimeEnvironment.getApplication());

    /** The colour of the top band, drawn in the decade's colour. */
    private int bandColor(int year) {
        return bandColor("حكايات الحارة", year);
    }

    /**
     * Lays the poster out at 200x300 and samples a pixel 15 px down its centre line, inside the
     * band drawn in the decade colour.
     */
    private int bandColor(String title, int year) {
        poster.setWork(title, year);
        poster.layout(0, 0, 200, 300);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        poster.draw(new Canvas(bitmap));
        return bitmap.getPixel(100, 15);
    }

    @Test
    public void titleYearAndDecadeColour() {
        assertEquals(Catalog.decadeColor(1987), bandColor(1987));
        assertEquals("ملصق «حكايات الحارة» من سنة 1987", poster.getContentDescription());
        assertEquals(Catalog.decadeColor(1963), bandColor(1963));
        assertNotEquals(bandColor(1987), bandColor(1963));
        // Year 0 takes the gold used for an unknown year.
        assertEquals(0xFFD4AF37, bandColor(0));
        // A null or blank title falls back to the generic label with no year.
        poster.setWork(null, 0);
        assertEquals("ملصق «تيترات»", poster.getContentDescription());
        assertEquals(0xFFD4AF37, bandColor("   ", 0));
        assertEquals("ملصق «تيترات»", poster.getContentDescription());
    }
}
