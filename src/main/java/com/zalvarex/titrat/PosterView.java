/*
 * Draws a poster entirely in code: a rounded gradient background, concentric vinyl rings with a
 * coloured label, a top band, the title's first character, the year or a fallback caption, a
 * footer tag and a thin frame. setWork stores the title and year, takes the accent colour from
 * Catalog.decadeColor, and calls invalidate so onDraw repaints. onDraw reads only those three
 * fields and the current view size. One Paint object is reused for every element, so each step
 * sets its own style, colour, shader or text size before drawing.
 */
package com.zalvarex.titrat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * مِلصق مُصمَّم بالكود — شريط علوي + قرص فينيل + الحرف الأول + سنة الإصدار،
 * يتلوّن تلقائيًا حسب عقد الإصدار.
 */
public final class PosterView extends View {
    /**
     * Shared by every drawing step, so settings from one step carry into the next unless they are
     * reset, which is why the shader is cleared right after the background is drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title = "تيترات";
    private int year = 0;
    private int color = 0xFFD4AF37;

    public PosterView(Context context) {
        super(context);
        setContentDescription("ملصق مرسوم برمجيًا للعمل");
    }

    public void setWork(String title, int year) {
        // A null, empty or blank title falls back to the default name, so onDraw still has text to
        // take an initial from.
        this.title = (title == null || title.trim().isEmpty()) ? "تيترات" : title;
        this.year = year;
        this.color = Catalog.decadeColor(year);
        // The spoken description mentions the year only when it is positive, matching the fallback
        // caption that onDraw shows when the year is zero or less.
        setContentDescription("ملصق «" + this.title + "»" + (year > 0 ? " من سنة " + year : ""));
        invalidate();
    }

    /**
     * Scales each RGB channel by f, truncating toward zero, and forces full alpha. For example,
     * 0xFFD4AF37 at 0.5 gives 212→106, 175→87 and 55→27, which is 0xFF6A571B.
     */
    private static int darken(int c, float f) {
        int r = (int)(((c >> 16) & 0xff) * f);
        int g = (int)(((c >> 8) & 0xff) * f);
        int b = (int)((c & 0xff) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Nothing is drawn until layout has given the view a real size.
        if (w <= 0 || h <= 0) return;
        // The corner radius is 9% of the shorter side, so a 200×300 view gets corners of 18 px.
        float radius = Math.min(w, h) * 0.09f;

        // الخلفية: تدرّج بين لون العقد واللون الداكن
        paint.setStyle(Paint.Style.FILL);
        // The diagonal gradient runs from top-left to bottom-right, and its colour positions are
        // null, so the three colours are evenly spaced.
        paint.setShader(new LinearGradient(0, 0, w, h,
            new int[]{darken(color, 0.55f), 0xFF101736, darken(color, 0.3f)}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        paint.setShader(null);

        // قرص فينيل بحلقاته على اليسار
        float dx = w * 0.24f, dy = h * 0.82f, dr = Math.min(w, h) * 0.52f;
        paint.setStyle(Paint.Style.STROKE);
        // The radius shrinks by 14% of dr per ring while it stays above 25% of dr, giving six
        // rings at 1.0, 0.86, 0.72, 0.58, 0.44 and 0.30 of dr.
        for (float r = dr; r > dr * 0.25f; r -= dr * 0.14f) {
            paint.setColor(0x33FFFFFF);
            paint.setStrokeWidth(Math.max(1f, dr * 0.02f));
            canvas.drawCircle(dx, dy, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The filled label is 20% of the disc radius, and the dark centre hole on top of it is 5%.
        canvas.drawCircle(dx, dy, dr * 0.20f, paint);
        paint.setColor(0xFF0B1026);
        canvas.drawCircle(dx, dy, dr * 0.05f, paint);

        // شريط علوي بلون العقد
        paint.setColor(color);
        float barH = h * 0.07f;
        canvas.drawRoundRect(new RectF(0, 0, w, barH), radius, radius, paint);
        // drawRoundRect rounds every corner of the band, so this plain rectangle over its lower
        // half squares off the bottom corners and leaves only the top ones rounded.
        canvas.drawRect(0, h * 0.035f, w, barH, paint);

        // الحرف الأول كبير
        String initial = title.trim().substring(0, 1);
        paint.setColor(0xFFF5EEDD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(Math.min(w, h) * 0.42f);
        // The y value is the text baseline, and the x value is the horizontal centre because of
        // the CENTER alignment set just above.
        canvas.drawText(initial, w / 2f, h * 0.52f, paint);

        // سنة الإصدار
        paint.setFakeBoldText(false);
        paint.setColor(color);
        paint.setTextSize(Math.min(w, h) * 0.11f);
        canvas.drawText(year > 0 ? String.valueOf(year) : "زمن جميل", w / 2f, h * 0.68f, paint);

        // وسم تذييلي
        paint.setColor(0xFF9AA3C7);
        paint.setTextSize(Math.min(w, h) * 0.075f);
        canvas.drawText("تيترات \uD83D\uDCBF", w / 2f, h * 0.92f, paint);

        // إطار رفيع
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(1.5f, Math.min(w, h) * 0.012f));
        // The frame is inset by one pixel on each side, and its stroke is at least 1.5 px wide.
        canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), radius, radius, paint);
    }
}
