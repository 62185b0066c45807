/*
 * Styles and wires a three-tab bottom navigation bar inside whichever Activity calls setup. setup
 * tints the pill background from theme attributes, then passes each tab to setupTab. setupTab
 * attaches a click listener and styles the tab with styleTabActive when its id matches the
 * requested tab, otherwise with styleTabInactive. Active styling swaps in a gradient icon and
 * defers a text shader through a posted TitleGradientRunnable; inactive styling undoes both. The
 * History and Profile listeners send guests to LoginActivity instead.
 */
package com.pelsaria.ai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shared floating bottom-navigation setup:
 *
 *   • Pill container with Home / History / Profile tabs.
 *   • The active tab gets a gradient icon with a glow background and a
 *     pink→purple→blue gradient on the text (TextPaint shader).
 *   • Inactive tabs use the theme's inactive color.
 *   • Theme-aware: pill background is tinted from the current theme.
 *
 * Usage in a host Activity's onCreate:
 *
 *     setContentView(R.layout.activity_X);
 *     ...
 *     BottomNavHelper.setup(this, BottomNavHelper.TAB_HOME); // or TAB_HISTORY / TAB_PROFILE
 */
public class BottomNavHelper {

    /**
     * Only these three values select a tab; any other value passed to setup leaves every tab
     * styled inactive.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_HISTORY = 1;
    public static final int TAB_PROFILE = 2;

    /** Configure the bottom nav pill on the given Activity's content root. */
    public static void setup(Activity a, int activeTab) {
        View pill = a.findViewById(R.id.bottom_nav_pill);
        // Layouts without the pill skip all tab setup, so the helper can be called from any
        // Activity.
        if (pill == null) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            pill.setClipToOutline(true);

        // Force opaque background on the existing pill
        int bgColor = Prefs.attrColor(a, R.attr.colorBottomNavBg) | 0xFF000000;
        android.graphics.drawable.Drawable bgDrawable = pill.getBackground();
        // Only a GradientDrawable background is recolored; any other background type keeps its own
        // color.
        if (bgDrawable instanceof android.graphics.drawable.GradientDrawable)
            ((android.graphics.drawable.GradientDrawable) bgDrawable).setColor(bgColor);

        int activeColor = Prefs.attrColor(a, R.attr.colorBottomNavActive);
        int inactiveColor = Prefs.attrColor(a, R.attr.colorBottomNavInactive);

        // Each listener holds the host Activity, so what a tap does depends on which screen is
        // already showing.
        setupTab(a, R.id.nav_home, activeTab == TAB_HOME, activeColor, inactiveColor,
            new HomeClickListener(a));
        setupTab(a, R.id.nav_history, activeTab == TAB_HISTORY, activeColor, inactiveColor,
            new HistoryClickListener(a));
        setupTab(a, R.id.nav_profile, activeTab == TAB_PROFILE, activeColor, inactiveColor,
            new ProfileClickListener(a));
    }

    /** Open the login screen; used when a guest taps a tab that needs an account. */
    private static void goLogin(Activity from) {
        from.startActivity(new Intent(from, LoginActivity.class));
    }

    private static class HomeClickListener implements View.OnClickListener {
        private final Activity activity;
        HomeClickListener(Activity a) { this.activity = a; }
        @Override public void onClick(View v) {
            // Tapping Home on MainActivity does nothing. Elsewhere, CLEAR_TOP with SINGLE_TOP
            // returns to an existing MainActivity by finishing the activities above it, rather
            // than stacking a new instance.
            if (!(activity instanceof MainActivity)) {
                Intent i = new Intent(activity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                           Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(i);
                // Zero animation resources turn off the window transition, so switching tabs looks
                // like an in-place change.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    private static class HistoryClickListener implements View.OnClickListener {
        private final Activity activity;
        HistoryClickListener(Activity a) { this.activity = a; }
        @Override public void onClick(View v) {
            if (!(activity instanceof HistoryActivity)) {
                // Guests are routed to login; the transition is suppressed in both branches
                // because it follows the if/else.
                if (!Supabase.isLoggedIn(activity)) {
                    goLogin(activity);
                } else {
                    activity.startActivity(new Intent(activity, HistoryActivity.class));
                }
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    private static class ProfileClickListener implements View.OnClickListener {
        private final Activity activity;
        ProfileClickListener(Activity a) { this.activity = a; }
        @Override public void onClick(View v) {
            if (!(activity instanceof ProfileActivity)) {
                // Same login gate as the History tab.
                if (!Supabase.isLoggedIn(activity)) {
                    goLogin(activity);
                } else {
                    activity.startActivity(new Intent(activity, ProfileActivity.class));
                }
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    private static void setupTab(Activity a, int navId, boolean isActive,
                                 int activeColor, int inactiveColor, View.OnClickListener listener) {
        View nav = a.findViewById(navId);
        // A tab missing from the layout gets neither a listener nor styling.
        if (nav == null) return;
        nav.setOnClickListener(listener);

        if (isActive) {
            styleTabActive(a, navId);
        } else {
            styleTabInactive(a, navId, inactiveColor);
        }
    }

    // Gradient icon for the active tab.
    private static int gradientIconForTab(int navId) {
        // An id that is none of the three tabs yields 0, which the styling methods treat as "keep
        // the current icon".
        if (navId == R.id.nav_home) return R.drawable.ic_home_gradient;
        if (navId == R.id.nav_history) return R.drawable.ic_history_gradient;
        if (navId == R.id.nav_profile) return R.drawable.ic_user_gradient;
        return 0;
    }

    // Plain icon for an inactive tab; tinted with the inactive color.
    private static int originalIconForTab(int navId) {
        if (navId == R.id.nav_home) return R.drawable.ic_home;
        if (navId == R.id.nav_history) return R.drawable.ic_history;
        if (navId == R.id.nav_profile) return R.drawable.ic_user;
        return 0;
    }

    private static class TitleGradientRunnable implements Runnable {
        private final TextView tv;
        TitleGradientRunnable(TextView t) { this.tv = t; }
        @Override public void run() {
            // The gradient spans the measured width, so at width 0 no shader is set and nothing
            // retries.
            int w = tv.getWidth();
            if (w > 0) {
                android.graphics.Shader shader = new android.graphics.LinearGradient(
                    0, 0, w, 0,
                    new int[]{ 0xFFE879F9, 0xFFA855F7, 0xFF3B82F6 },
                    null, android.graphics.Shader.TileMode.CLAMP);
                // A shader on the TextPaint draws the gradient in place of the text color until
                // the shader is cleared.
                tv.getPaint().setShader(shader);
                tv.invalidate();
            }
        }
    }

    /** Draw a TextView's text with the pink->purple->blue gradient once it has a width. */
    public static void applyGradientText(TextView tv) {
        // Posting defers the width check until the view's queue runs the runnable, instead of
        // reading a width that may still be 0 during onCreate.
        tv.post(new TitleGradientRunnable(tv));
    }

    public static void styleTabActive(Activity a, int navId) {
        View nav = a.findViewById(navId);
        if (!(nav instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) nav;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ImageView) {
                int iconId = gradientIconForTab(navId);
                // The color filter is cleared first because the inactive style leaves a tint that
                // would flatten the gradient icon into one color.
                if (iconId != 0) {
                    ((ImageView) child).clearColorFilter();
                    ((ImageView) child).setImageResource(iconId);
                    ((ImageView) child).setBackgroundResource(R.drawable.nav_icon_glow);
                }
            } else if (child instanceof TextView) {
                applyGradientText((TextView) child);
                ((TextView) child).setTypeface(null, Typeface.BOLD);
            }
        }
    }

    public static void styleTabInactive(Activity a, int navId, int inactiveColor) {
        View nav = a.findViewById(navId);
        if (!(nav instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) nav;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ImageView) {
                // The tint and the glow removal below still run when no plain icon is found.
                int iconId = originalIconForTab(navId);
                if (iconId != 0) {
                    ((ImageView) child).setImageResource(iconId);
                }
                ((ImageView) child).setColorFilter(inactiveColor);
                ((ImageView) child).setBackgroundResource(0);
            } else if (child instanceof TextView) {
                // Clear any gradient shader left from the active state.
                ((TextView) child).getPaint().setShader(null);
                ((TextView) child).setTextColor(inactiveColor);
                ((TextView) child).setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
