package com.zalvarex.titrat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the iTunes stand-in from stubs/, the main looper, a fresh Store, a screen's views. */
final class Robo {
    private static String stub;

    /** Starts stubs/ItunesStub.java once, as a user runs it, and points Itunes at it. */
    static void useStub() throws Exception {
        if (stub == null) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/ItunesStub.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            stub = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        }
        System.setProperty("titrat.itunes", stub);
    }

    /** Runs the main looper until done holds: Itunes answers there from its own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Store keeps one instance for the process; each test gets one on its own application. */
    static Store freshStore() throws Exception {
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Store.get(RuntimeEnvironment.getApplication());
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (view.getClass() == type) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        }
        return out;
    }
}
