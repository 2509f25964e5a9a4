/*
 * Static helpers shared by the test classes. start builds MainActivity through Robolectric after
 * optionally granting fine location. idle advances the paused main looper's clock, while waitFor
 * alternates running the main looper with short real-time sleeps so that work on other threads can
 * finish and post back. Callers use idle for work scheduled in app time and waitFor for anything
 * that depends on a background thread. texts and screenshot then read the resulting view tree.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroto.fidyguidev2.navigation.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user would: start it, let app time pass, wait for the servers' answers, read the screen. */
public final class Robo {
    /** Starts MainActivity as the launcher does, the location permission granted before when asked. */
    public static MainActivity launch(boolean locationGranted) {
        return start(locationGranted).get();
    }

    /** As launch, keeping the controller that pauses and resumes the activity. */
    public static ActivityController<MainActivity> start(boolean locationGranted) {
        // The grant happens before buildActivity, so the permission is already held when the
        // activity checks it during setup.
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the MobilSjov item at index and leaves it for Nuggets before its list can arrive, then lets it arrive. */
    public static void leaveBeforeAnswer(MainActivity a, int index) {
        // After each switch, executePendingTransactions makes the first fragment start at once, so
        // it can send its request before Nuggets replaces it.
        for (int item : new int[] {index, MainActivity.NUGGETS_INDEX}) {
            a.switchToIndex(item, a.findViewById(R.id.sub_carousel));
            a.getFragmentManager().executePendingTransactions();
        }
        // A second of app time lets the late answer reach the fragment that was already left.
        idle(1000);
    }

    /** Lets ms of app time pass on the main thread. */
    public static void idle(long ms) {
        // Runs every task due within ms and moves the looper's clock that far; it does not wait
        // for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until the condition holds, while background tasks talk to the stand-ins. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15 s deadline is real time, not app time.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // idle runs only the tasks due now and does not move the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 20 ms sleep gives background threads real time to finish and post to the
                // main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /** The text of every shown TextView (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A hidden view ends the walk for its whole subtree, so the text of a visible child under
        // a GONE or INVISIBLE parent is left out too.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped; a parent's text comes before its children's, depth first.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out; a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
