/*
 * Tests of MainActivity's header buttons, bottom navigation and back handling under Robolectric.
 * Before each test, onboarding is marked done and the language reset to English, so MainActivity
 * opens on the home screen. home() returns an ActivityController rather than the activity. That
 * lets tests pause and resume a second instance, or follow the activity it gets swapped for after
 * a language change. Started screens are read from the shadow's started-activity queue, and
 * dialogs from ShadowDialog.
 */
package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11-14 on the home screen: theme, language, bottom navigation, back. */
public class HomeTest extends AppTestBase {

    @Before
    public void onboarded() {
        Prefs.setOnboardingDone(ctx, true);
        // Each test starts from English; a test needing another language sets it before building
        // the activity.
        Prefs.setLang(ctx, "en");
    }

    /** The intent OnboardingActivity and SplashActivity send. */
    private ActivityController<MainActivity> home() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup();
    }

    private static int themeIcon(Activity a) {
        // getCreatedFromResId gives the drawable's resource id, so the icon can be compared with
        // R.drawable constants.
        return shadowOf(((ImageButton) a.findViewById(R.id.btn_theme)).getDrawable()).getCreatedFromResId();
    }

    private static void assertOpens(Activity a, int navId, Class<?> expected) {
        a.findViewById(navId).performClick();
        // getNextStartedActivity consumes the intent, so consecutive calls each see only the start
        // caused by their own click.
        assertEquals(expected.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeButtonSwitchesLiveAndOtherScreensFollowOnResume() {
        // Built first and never clicked, this instance checks that a screen already open takes on
        // the theme when it resumes.
        ActivityController<MainActivity> other = home();
        MainActivity main = home().get();
        // Captured before the switch, so the background color after the switch can be compared
        // with it.
        int lightBg = Prefs.attrColor(main, R.attr.colorBackground);
        assertEquals(R.drawable.ic_moon, themeIcon(main));

        main.findViewById(R.id.btn_theme).performClick();
        assertTrue(Prefs.isDark(ctx));
        assertEquals(R.drawable.ic_sun, themeIcon(main));
        // The background changes in the same activity without recreating it.
        assertTrue(lightBg != Prefs.attrColor(main, R.attr.colorBackground));

        // Pausing and resuming the other instance makes it read the new theme; its icon becomes
        // the sun.
        other.pause().resume();
        assertEquals(R.drawable.ic_sun, themeIcon(other.get()));
    }

    /** Picks the language at this position of the picker and returns the recreated screen. */
    private static MainActivity pickLanguage(ActivityController<MainActivity> c, int pos) {
        // Kept so the wait below can detect that the controller now holds a new, recreated
        // activity.
        MainActivity before = c.get();
        before.findViewById(R.id.btn_lang).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((LinearLayout) d.findViewById(R.id.dlg_list)).getChildAt(pos).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> c.get() != before);
        // The old instance must be destroyed, not left behind the new one.
        assertTrue(before.isDestroyed());
        return c.get();
    }

    private static String searchHint(MainActivity a) {
        return ((EditText) a.findViewById(R.id.et_search)).getHint().toString();
    }

    @Test
    public void languagePickerListsMarksAndSavesChoiceThenRecreates() {
        Prefs.setLang(ctx, "id");
        ActivityController<MainActivity> c = home();
        MainActivity first = c.get();
        assertEquals("Cari karakter…", searchHint(first));
        first.findViewById(R.id.btn_lang).performClick();
        LinearLayout list = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_list);
        // Eight languages are listed; with "id" current, the check mark shows on row 0 and not on
        // row 1.
        assertEquals(8, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.opt_check).getVisibility());
        assertTrue(list.getChildAt(1).findViewById(R.id.opt_check).getVisibility() != View.VISIBLE);

        // The recreated screen's own texts follow the picked language.
        assertEquals("Search characters…", searchHint(pickLanguage(c, 1)));
        assertEquals("en", Prefs.getLang(ctx));
        assertEquals("Buscar personajes…", searchHint(pickLanguage(c, 2)));
        assertEquals("es", Prefs.getLang(ctx));
    }

    @Test
    public void bottomNavOpensHistoryAndProfileOnlyWhenSignedIn() throws Exception {
        MainActivity main = home().get();
        // Without a session, both History and Profile lead to LoginActivity.
        assertOpens(main, R.id.nav_history, LoginActivity.class);
        assertOpens(main, R.id.nav_profile, LoginActivity.class);

        Supabase.signUp(ctx, "nav@test.example", "secret123");
        // The same activity instance now opens the real screens, so sign-in state is checked on
        // each click, not when the screen is created.
        assertOpens(main, R.id.nav_history, HistoryActivity.class);
        assertOpens(main, R.id.nav_profile, ProfileActivity.class);
    }

    @Test
    public void backOnHomeAsksBeforeExiting() {
        MainActivity main = home().get();
        // Back opens a confirmation dialog instead of finishing at once; the activity finishes
        // only after OK.
        main.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(main.isFinishing());
        d.findViewById(R.id.dlg_btn_ok).performClick();
        assertTrue(main.isFinishing());
    }
}
