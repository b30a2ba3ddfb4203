/*
 * The launcher screen, built in code like the views it shows: a row of catalogue posters, a vinyl,
 * a search field with its button, a status line and the result rows. Searching lists Itunes.search
 * results as "title - artist", or the callback's error message. Tapping a poster looks up the best
 * preview for that work with Itunes.searchBestForTrack and shows it on the work's own Track with its
 * confidence label. Tapping a row plays it as far as the app goes: it becomes the current track,
 * is added to recent plays and counted in the listening stats, and the vinyl turns while it is
 * current. The favourite button toggles the current track.
 */
package com.zalvarex.titrat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** الشاشة الرئيسية: الفهرس والبحث والمشغّل. */
public final class MainActivity extends Activity {
    private Store store;
    private EditText query;
    private TextView status;
    private LinearLayout results;
    private VinylView vinyl;
    private Button favorite;
    private Track current;
    private final Handler spin = new Handler(Looper.getMainLooper());
    private final Runnable turn = new Runnable() {
        @Override public void run() {
            vinyl.setRotationDeg(vinyl.rotationDeg() + 3f);
            spin.postDelayed(this, 40);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Itunes.init(this);
        store = Store.get(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));

        LinearLayout posters = new LinearLayout(this);
        for (Catalog.Item item : Catalog.ITEMS) {
            PosterView poster = new PosterView(this);
            poster.setWork(item.title, item.year);
            poster.setOnClickListener(v -> findBest(item));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(110), dp(160));
            lp.setMarginEnd(dp(8));
            posters.addView(poster, lp);
        }
        HorizontalScrollView row = new HorizontalScrollView(this);
        row.addView(posters);
        root.addView(row);

        vinyl = new VinylView(this);
        vinyl.setLabelColor(Catalog.decadeColor(0));
        root.addView(vinyl, new LinearLayout.LayoutParams(dp(150), dp(150)));

        query = new EditText(this);
        query.setHint("ابحث عن تتر أو مطرب");
        root.addView(query);
        Button go = new Button(this);
        go.setText("بحث");
        go.setOnClickListener(v -> search());
        root.addView(go);
        favorite = new Button(this);
        favorite.setText("☆ مفضلة");
        favorite.setOnClickListener(v -> {
            if (current != null) favorite.setText(store.toggleFavorite(current) ? "★ مفضلة" : "☆ مفضلة");
        });
        root.addView(favorite);
        status = new TextView(this);
        root.addView(status);
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        root.addView(results);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        spin.removeCallbacks(turn);
        super.onDestroy();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private void search() {
        status.setText("…");
        results.removeAllViews();
        Itunes.search(query.getText().toString(), 25, new Itunes.Callback() {
            @Override public void onResults(List<Track> found) {
                status.setText(found.isEmpty() ? "مفيش نتايج للبحث ده." : "");
                for (Track t : found) addRow(t);
            }

            @Override public void onError(String message) { status.setText(message); }
        });
    }

    /** أفضل معاينة لعمل من الفهرس تُحفظ على أغنية العمل نفسها، فتُحسب له الإحصائيات. */
    private void findBest(Catalog.Item item) {
        status.setText("…");
        results.removeAllViews();
        vinyl.setLabelColor(Catalog.decadeColor(item.year));
        Track local = item.track();
        Itunes.searchBestForTrack(local, best -> {
            if (best == null) {
                status.setText("مالقيناش معاينة مناسبة لـ«" + item.title + "»");
                return;
            }
            local.previewUrl = best.previewUrl;
            local.artworkUrl = best.artworkUrl;
            local.storeUrl = best.storeUrl;
            local.confidence = best.confidence;
            local.matchedTitle = best.matchedTitle;
            local.matchedArtist = best.matchedArtist;
            status.setText(local.matchedTitle + " - " + local.matchedArtist + "  " + local.confidenceLabel());
            addRow(local);
        });
    }

    private void addRow(Track t) {
        TextView row = new TextView(this);
        row.setText(t.title + " - " + t.artist);
        row.setPadding(0, dp(8), 0, dp(8));
        row.setOnClickListener(v -> play(t));
        results.addView(row);
    }

    private void play(Track t) {
        current = t;
        store.addRecent(t);
        store.recordPlay(t);
        status.setText("▶ " + t.title + " - " + t.artist);
        favorite.setText(store.isFavorite(t.key) ? "★ مفضلة" : "☆ مفضلة");
        spin.removeCallbacks(turn);
        spin.post(turn);
    }
}
