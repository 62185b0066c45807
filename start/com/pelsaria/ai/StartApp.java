/*
 * main runs the one test through JUnitCore, so the Robolectric runner builds the Android
 * environment and the exit code reports the outcome. The settings must point at the server before
 * the first activity is built. Each idle comes before reading what a screen started or shows.
 */
package com.pelsaria.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsaria.ai.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the stand-in server, points the settings at it, launches the app through the
 * manifest's launcher intent under Robolectric (the host here), opens the screen the launcher hands
 * on to and prints that screen's visible texts. Not a test: surefire doesn't pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Prints each failure's stack trace to standard error and exits with 0 only when the run
     * succeeded, otherwise 1.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Prefs.setCharApi(ctx, server.base() + "/api/get_characters.php");
            Prefs.setEndpoint(ctx, server.base() + "/v1");
            System.setProperty("supabase.url", server.base());

            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // The class comes from the launcher intent's component, so whatever the manifest names
            // is started; asSubclass throws if it is not an Activity.
            Activity splash = Robolectric.buildActivity(Class.forName(
                    launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            idle(1000);
            // If the splash started nothing within the second of idling, next is null and the
            // following line throws, failing the run.
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Launched " + splash.getClass().getSimpleName() + ", which opened "
                    + next.getComponent().getShortClassName());
            Activity screen = Robolectric.buildActivity(Class.forName(
                    next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle(3000);
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Lets the screen's threads finish their work and post their results. */
    private static void idle(long millis) throws InterruptedException {
        // Runs the main looper's queued work every 50 ms until the time is up, so results posted
        // from other threads get run; 3000 ms gives about 60 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View v) {
        // A hidden view ends the walk for its whole subtree, and texts that are empty after
        // trimming are not printed.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) System.out.println("  " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
