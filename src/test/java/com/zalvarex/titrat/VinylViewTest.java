/*
 * Draws a VinylView into a 200x200 bitmap with real graphics to check its label colour, rotation,
 * artwork and square measuring.
 */
package com.zalvarex.titrat;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VinylViewTest {
    private final VinylView vinyl = new VinylView(RuntimeEnvironment.getApplication());

    private int pixel(int x, int y) {
        vinyl.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        vinyl.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void labelArtworkAndSpin() {
        vinyl.setLabelColor(0xFF3FA37A);
        // (120, 100) lies on the label just right of the centre.
        assertEquals(0xFF3FA37A, pixel(120, 100));
        assertEquals(0xFF0B1026, pixel(100, 78));  // the drive pin above the spindle
        vinyl.setRotationDeg(450);
        // 450 degrees comes back as 90 and -370 as -10, so the angle loses whole turns and keeps
        // its sign.
        assertEquals(90f, vinyl.rotationDeg(), 0f);
        assertEquals(0xFF3FA37A, pixel(100, 78));  // turned away with the record
        vinyl.setRotationDeg(-370);
        assertEquals(-10f, vinyl.rotationDeg(), 0f);

        Bitmap art = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFFC0392B);
        vinyl.setArtwork(art);
        // The artwork covers the label where its colour showed.
        assertEquals(0xFFC0392B, pixel(120, 100));

        vinyl.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With only the width fixed at 400, the view measures itself square.
        assertEquals(400, vinyl.getMeasuredHeight());
    }
}
