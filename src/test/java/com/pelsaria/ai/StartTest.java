/*
 * Follows the app's start screens under Robolectric. Each test builds an activity from an intent,
 * pops the intent that activity started, and builds the next screen from it, so extras travel as
 * they would between real activities. The onboarding flag in Prefs decides where SplashActivity
 * goes. The tests expect the flag unset when they begin and set it themselves where needed.
 */
package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the launcher, first-run onboarding and what it hands on. */
public class StartTest extends AppTestBase {

    /**
     * Pops the oldest intent the activity started, so a second call sees the one after it. If
     * nothing was started, the test fails with a NullPointerException; a different target fails
     * the assertion. The intent is returned so the caller can build the next screen from it.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void launcherOpensOnboardingOnFirstRunThenHome() {
        // Uses the manifest's own launcher intent, so the launcher entry itself is under test.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        next(splash, OnboardingActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(ChatDbHelper.forCurrentUser(ctx).characterCount() > 0);

        Prefs.setOnboardingDone(ctx, true);
        next(Robolectric.buildActivity(SplashActivity.class, launch).setup().get(), MainActivity.class);
    }

    @Test
    public void onboardingMovesThroughSlidesAndHandsOnExtras() {
        Intent fromCaller = new Intent(ctx, SplashActivity.class)
                .putExtra(MainActivity.EXTRA_SHARED_CHARACTER, "c42")
                .putExtra(MainActivity.EXTRA_UPDATE_VERSION, "9.9")
                .putExtra(MainActivity.EXTRA_UPDATE_URL, "http://127.0.0.1:1/files/a.apk");
        Intent toOnboarding = next(Robolectric.buildActivity(SplashActivity.class, fromCaller).setup().get(),
                OnboardingActivity.class);
        Activity ob = Robolectric.buildActivity(OnboardingActivity.class, toOnboarding).setup().get();
        ViewGroup pages = (ViewGroup) ob.findViewById(R.id.onboard_pages);
        TextView btn = (TextView) ob.findViewById(R.id.onboard_next);

        // The click moves from slide 0 to slide 1 and the swipe moves on to slide 2, which shows
        // the start label. The swipe's page change is awaited rather than asserted at once.
        btn.performClick();
        swipeLeft(pages);
        waitFor(() -> pages.getChildAt(1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
        assertEquals(ob.getString(R.string.onboard_start), btn.getText().toString());

        // On that slide the button ends onboarding, and the three extras the caller gave
        // SplashActivity arrive unchanged at MainActivity.
        btn.performClick();
        assertTrue(Prefs.isOnboardingDone(ctx));
        Intent main = next(ob, MainActivity.class);
        assertEquals("c42", main.getStringExtra(MainActivity.EXTRA_SHARED_CHARACTER));
        assertEquals("9.9", main.getStringExtra(MainActivity.EXTRA_UPDATE_VERSION));
        assertEquals("http://127.0.0.1:1/files/a.apk", main.getStringExtra(MainActivity.EXTRA_UPDATE_URL));
    }

    @Test
    public void deepLinkBeforeOnboardingGoesThroughSplashAndBackSkips() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pelsaria://chat?id=c7"));
        Activity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent toSplash = next(main, SplashActivity.class);
        Intent toOnboarding = next(Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get(),
                OnboardingActivity.class);
        Activity ob = Robolectric.buildActivity(OnboardingActivity.class, toOnboarding).setup().get();
        // Back skips onboarding but still marks it done and still opens MainActivity, with the
        // link's id value c7 as the shared character.
        ob.onBackPressed();
        assertTrue(Prefs.isOnboardingDone(ctx));
        assertEquals("c7", next(ob, MainActivity.class).getStringExtra(MainActivity.EXTRA_SHARED_CHARACTER));
    }

    /** Swipes across the view through its window, as a finger does. */
    private static void swipeLeft(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For a view at x 0 that is 1080 wide, the finger goes from 1070 to 10 along the view's
        // vertical middle.
        float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() - 10, to = at[0] + 10;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and follow 20 ms apart. Dispatching at the root
        // view routes them by position, as real touches are.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
    }
}
