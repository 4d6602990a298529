/*
 * Other tests use these helpers to drive the app on the main looper. After any action, time has to
 * pass through settle, settleInPlace or waitFor, so that replies posted back from background
 * threads get run. Their loops are bounded by real time because that background work runs on real
 * threads. Looper idling either moves Robolectric's clock forward or holds it still. Lookups walk
 * the fragment tree, and analytics events are read by reflection from MobclickAgent's static
 * lists.
 */
package com.veltadex.juvenile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: Robolectric creates the Juvenile application as the main process (from the manifest),
 * MainActivity is launched from its launcher intent, the main looper runs until the start-up calls to the stub
 * server have come back, and a picture of the screen is written to target/screen.png.
 * The start command (README) runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** Launches MainActivity as the launcher does and runs the main looper for the given time. */
    public static ActivityController<MainActivity> launch(long millis) {
        // Built like a launcher intent, with action MAIN and category LAUNCHER, so that getIntent
        // in MainActivity returns it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.veltadex.juvenile", MainActivity.class.getName());
        // setup runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle(millis);
        return controller;
    }

    /** Runs the main looper, letting the io threads' replies arrive, for the given time of the clock. */
    public static void settle(long millis) {
        // Each turn moves Robolectric's clock by 100 ms but takes only about 50 ms of real time.
        // The clock therefore runs roughly twice as fast; for example, settle(1000) moves it about
        // 2 s.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without an error.
                return;
            }
        }
    }

    /** Runs the main looper for the given real time with the clock held, so the player's thread catches up with it. */
    public static void settleInPlace(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs only the tasks already due and leaves the clock where it is. Delayed tasks
            // wait while another thread catches up in real time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the app until the condition holds, for the given time at most; whether it came to hold. */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before every settle, so a condition that already holds returns
        // at once without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The limit is checked only between 200 ms turns, so a wait can run about one turn
            // past it.
            settle(200);
        }
        return true;
    }

    /** The first added fragment of that type in the manager or its children. */
    public static <T> T find(FragmentManager fm, Class<T> type) {
        // Searches depth first in getFragments order. A fragment that is not added is skipped
        // along with its children.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            if (f.isAdded()) {
                T child = find(f.getChildFragmentManager(), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    public static <T> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    public static void click(View view) {
        // performClick runs the listener at once, and the settle afterwards lets whatever it
        // posted or started run.
        view.performClick();
        settle(300);
    }

    /** A copy of what the Umeng stand-in holds under that field: "events", or "openPages" (the pages started and not ended). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> umeng(String field) {
        try {
            // Reads a static field of MobclickAgent by name. A missing field or an access failure
            // becomes an AssertionError, so the test fails at once.
            Field list = MobclickAgent.class.getDeclaredField(field);
            list.setAccessible(true);
            // Copying means events recorded later do not change what the caller holds, and the
            // caller cannot alter the recorded list.
            return new ArrayList<>((List<T>) list.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many times the Umeng stand-in got the event. */
    public static int umengCount(String name) {
        int n = 0;
        // The explicit type argument is needed because a for-each cannot infer T. Each entry is
        // taken as a Map.Entry keyed by event name.
        for (Map.Entry<String, ?> event : AppHost.<Map.Entry<String, ?>>umeng("events")) {
            if (event.getKey().equals(name)) n++;
        }
        return n;
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. A missing target folder makes
        // FileOutputStream throw FileNotFoundException.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws IOException {
        // Eight seconds of real time give the start-up requests time to return before the picture
        // is taken.
        MainActivity activity = launch(8000).get();
        System.out.println("screen: " + screenshot(activity, "screen.png").getAbsolutePath());
    }
}
