/*
 * Runs the app once in Robolectric against the local search server and prints what a user would
 * see: the results for a term from -Dterm, the best match for the first poster, the play that
 * follows, and the Store's recent list and stats. It ends by drawing the whole screen into
 * target/titrat.png. It is run on its own and not with the normal tests.
 */
package com.zalvarex.titrat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a user would use it, against the iTunes stand-in in stubs/:
 * mvn -q test -Dtest=StartRun -Dterm="..." (README). Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    private View root;

    private List<TextView> shown() throws Exception {
        // Waits for the status line to leave the busy mark, then prints it and every result row.
        Robo.await(() -> !Robo.views(root, TextView.class).get(0).getText().toString().equals("…"));
        List<TextView> texts = Robo.views(root, TextView.class);
        for (TextView t : texts) System.out.println("  " + t.getText());
        return texts;
    }

    @Test
    public void start() throws Exception {
        Robo.useStub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        String term = System.getProperty("term", "حكايات الحارة");

        System.out.println("search «" + term + "»:");
        Robo.views(root, EditText.class).get(0).setText(term);
        Robo.views(root, Button.class).get(0).performClick();
        shown();

        System.out.println("poster «" + Catalog.ITEMS.get(0).title + "»:");
        Robo.views(root, PosterView.class).get(0).performClick();
        List<TextView> texts = shown();
        // When no preview is found only the status line is shown, so a row is clicked only when
        // there is one.
        if (texts.size() > 1) {
            texts.get(1).performClick();
            System.out.println("play: " + texts.get(0).getText());
        }

        // Store keeps one instance for the process, so this is the one the activity recorded the
        // play in.
        Store store = Store.get(activity);
        for (Track t : store.recent()) System.out.println("recent: " + t.key + " " + t.title);
        System.out.println("plays: " + store.totalPlays());
        System.out.println("by composer: " + store.topStats("byComposer", 5));

        int w = root.getWidth(), h = root.getHeight();
        // Measuring and laying out again at the current size gives the rows added since the first
        // layout their places before the tree is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/titrat.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/titrat.png");
    }
}
