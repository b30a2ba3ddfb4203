/*
 * Draws a spinning vinyl record as a square custom view with no image assets. The setters store
 * the label color, an optional cover bitmap and the rotation angle, and each one requests a
 * redraw. onDraw reads those values and paints the body, grooves, highlights, label and spindle
 * inside a rotated canvas, then draws the rim outside the rotation. All steps share one Paint, so
 * each step sets its own style, color and shader before drawing.
 */
package com.zalvarex.titrat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Vector vinyl renderer drawn with a single reused paint; no external assets. */
public final class VinylView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap artwork;          // nullable
    private float rotationDeg = 0f;
    private int   labelColor  = 0xFFD4AF37;

    public VinylView(Context c) { super(c); }

    public void setLabelColor(int c) { this.labelColor = c; invalidate(); }
    public void setArtwork(Bitmap b) { this.artwork = b; invalidate(); }
    /**
     * The remainder keeps the sign of the input, so -370 becomes -10, not 350.
     */
    public void setRotationDeg(float deg) { this.rotationDeg = deg % 360f; invalidate(); }
    public float rotationDeg() { return rotationDeg; }

    @Override protected void onMeasure(int ws, int hs) {
        // Each side falls back to the other when its size is zero, and the smaller one wins, so a
        // 400 by 0 spec gives 400. The measure spec modes are ignored.
        int s = Math.min(MeasureSpec.getSize(ws) > 0 ? MeasureSpec.getSize(ws) : MeasureSpec.getSize(hs),
                         MeasureSpec.getSize(hs) > 0 ? MeasureSpec.getSize(hs) : MeasureSpec.getSize(ws));
        if (s <= 0) s = 200;
        setMeasuredDimension(s, s);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The 2-pixel inset keeps part of the outer rim stroke inside the view's bounds.
        float r  = size / 2f - 2f;

        // 1) Rotate everything on the canvas (one matrix, no bitmap copy)
        canvas.save();
        canvas.rotate(rotationDeg, cx, cy);

        // 2) Vinyl body
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF111111);
        canvas.drawCircle(cx, cy, r, paint);

        // 3) Concentric grooves (thin alternating strokes)
        paint.setStyle(Paint.Style.STROKE);
        // Rings step inward by 5.5% of r, from 98% down to just above 42%. With r = 100 that gives
        // about 11 rings: 98, 92.5, and so on to 43.
        for (float gr = r * 0.98f; gr > r * 0.42f; gr -= r * 0.055f) {
            // The shade alternates on the parity of the radius times ten. At r = 100, 980 is even
            // and takes the lighter shade, while 925 is odd and takes the darker one.
            paint.setColor(((int)(gr * 10) % 2 == 0) ? 0xFF262626 : 0xFF1B1B1B);
            paint.setStrokeWidth(Math.max(1f, r * 0.018f));
            canvas.drawCircle(cx, cy, gr, paint);
        }

        // 4) Specular highlights (subtle arc reflections)
        paint.setColor(0x33FFFFFF);
        paint.setStrokeWidth(r * 0.10f);
        RectF oval = new RectF(cx - r * 0.82f, cy - r * 0.82f, cx + r * 0.82f, cy + r * 0.82f);
        // The two 55-degree arcs sit opposite each other, one upper-left and one lower-right, and
        // they turn with the record.
        canvas.drawArc(oval, -140f, 55f, false, paint);
        canvas.drawArc(oval,   40f, 55f, false, paint);

        // 5) Label: cover bitmap via BitmapShader,
        //    or vector accent disc with drive pin
        float labelR = r * 0.40f;
        // A recycled bitmap falls back to the vector label instead of being drawn.
        if (artwork != null && !artwork.isRecycled()) {
            Shader sh = new BitmapShader(artwork, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The bitmap's shorter side is scaled to the label diameter, and the circle crops the
            // longer side. A 200x100 bitmap with labelR 40 gets s = 0.8 and becomes 160x80.
            float s = (labelR * 2f) / Math.min(artwork.getWidth(), artwork.getHeight());
            m.setScale(s, s);
            m.postTranslate(cx - artwork.getWidth() * s / 2f, cy - artwork.getHeight() * s / 2f);
            sh.setLocalMatrix(m);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF); // opaque: the highlights' 0x33 alpha would fade the cover
            paint.setShader(sh);
            canvas.drawCircle(cx, cy, labelR, paint);
            // The shader is cleared so the later solid-color fills are not painted with the
            // artwork.
            paint.setShader(null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelColor);
            canvas.drawCircle(cx, cy, labelR, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF0B1026);
            paint.setStrokeWidth(Math.max(1f, r * 0.012f));
            canvas.drawCircle(cx, cy, labelR * 0.78f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0B1026);
            canvas.drawCircle(cx, cy - labelR * 0.58f, Math.max(2f, r * 0.035f), paint); // drive pin
        }

        // 6) Spindle hole
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B1026);
        canvas.drawCircle(cx, cy, Math.max(2.5f, r * 0.055f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFE8C766);
        paint.setStrokeWidth(Math.max(1f, r * 0.014f));
        canvas.drawCircle(cx, cy, Math.max(2.5f, r * 0.055f), paint);

        // The rim is drawn after the restore, so it is unaffected by the rotation and lies on top
        // of the body edge.
        canvas.restore();

        // 7) Crisp rim (unrotated)
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x8CD4AF37);
        paint.setStrokeWidth(Math.max(1f, r * 0.016f));
        canvas.drawCircle(cx, cy, r, paint);
    }
}
