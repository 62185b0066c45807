package com.pelsaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 17-20: announcement, register, login, profile and settings against the account stand-in. */
public class AccountsTest extends AppTestBase {
    private static final String EMAIL = "rina@test.example", PW = "secret123";

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Waits until the activity has started another one and returns that intent. */
    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_ok).performClick();
    }

    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    private LoginActivity login() {
        Intent i = new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    private static void submit(LoginActivity a, String email, String pw) {
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(pw);
        a.findViewById(R.id.btn_action).performClick();
    }

    private ProfileActivity profile(Intent i) {
        return Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
    }

    @Test
    public void announcementIsShownOnStart() {
        server.accounts.addAnnouncement("Kabar baru", "Versi baru sudah hadir", "", "https://donate.example/x", true);
        Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.announce_title) != null);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Kabar baru", text(d, R.id.announce_title));
        assertEquals("Versi baru sudah hadir", text(d, R.id.announce_message));
        assertEquals(View.VISIBLE, d.findViewById(R.id.announce_donate).getVisibility());
    }

    @Test
    public void registerThenFirstRunProfileOpensHome() throws Exception {
        LoginActivity a = login();
        a.findViewById(R.id.tv_toggle).performClick();
        assertEquals(a.getString(R.string.register), text(a, R.id.btn_action));
        submit(a, EMAIL, PW);
        Intent i = started(a);
        assertEquals(ProfileActivity.class.getName(), cls(i));
        assertTrue(i.getBooleanExtra("onboarding", false));

        ProfileActivity p = profile(i);
        assertEquals("User", text(p, R.id.et_user_name));
        ((EditText) p.findViewById(R.id.et_user_name)).setText("Rina");
        p.findViewById(R.id.rb_female).performClick();
        // Save does nothing until the session is loaded; it then opens the home screen.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            p.findViewById(R.id.btn_save_profile).performClick();
            return (next[0] = shadowOf(p).getNextStartedActivity()) != null;
        });
        assertEquals(MainActivity.class.getName(), cls(next[0]));
        Supabase.Profile saved = Supabase.getProfile(Supabase.loadSession(ctx));
        assertEquals("Rina", saved.userName);
        assertEquals("Female", saved.gender);
        assertEquals("Rina", Prefs.getUserName(ctx));
    }

    @Test
    public void emptyFieldsOrShortPasswordShowErrorAndSendNothing() {
        LoginActivity a = login();
        submit(a, "", "");
        assertEquals(a.getString(R.string.login_invalid), text(a, R.id.tv_login_error));
        submit(a, EMAIL, "abc12");
        assertEquals(a.getString(R.string.password_min_length), text(a, R.id.tv_login_error));
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(Supabase.isLoggedIn(ctx));
    }

    @Test
    public void loginWithExistingAccountOpensHome() throws Exception {
        Supabase.signUp(ctx, EMAIL, PW);
        Supabase.clearSession(ctx);
        LoginActivity a = login();
        submit(a, EMAIL, PW);
        assertEquals(MainActivity.class.getName(), cls(started(a)));
        assertEquals(EMAIL, Supabase.loadSession(ctx).email);
    }

    @Test
    public void wrongPasswordShowsTheBackendsError() throws Exception {
        Supabase.signUp(ctx, EMAIL, PW);
        Supabase.clearSession(ctx);
        LoginActivity a = login();
        submit(a, EMAIL, "wrongpass");
        waitFor(() -> a.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE);
        assertEquals("Invalid login credentials", text(a, R.id.tv_login_error));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(Supabase.isLoggedIn(ctx));
    }

    @Test
    public void profileShowsBackendProfileAndSavesEditsWithDefaults() throws Exception {
        Supabase.Session s = Supabase.signUp(ctx, EMAIL, PW);
        Supabase.upsertProfile(s, "Budi", "Petualang", "Male");
        ProfileActivity a = profile(new Intent(ctx, ProfileActivity.class));
        waitFor(() -> "Budi".equals(text(a, R.id.et_user_name)));
        assertEquals(EMAIL, text(a, R.id.tv_account_email));
        assertEquals("Petualang", text(a, R.id.et_user_persona));
        ((EditText) a.findViewById(R.id.et_user_name)).setText("  ");
        ((EditText) a.findViewById(R.id.et_user_persona)).setText("");
        a.findViewById(R.id.rb_female).performClick();
        a.findViewById(R.id.btn_save_profile).performClick();
        waitFor(a::isFinishing);
        Supabase.Profile p = Supabase.getProfile(s);
        assertEquals("User", p.userName);
        assertEquals("Seseorang yang misterius", p.persona);
        assertEquals("Female", p.gender);
    }

    @Test
    public void logoutSignsOutResetsProfileAndOpensLogin() throws Exception {
        Supabase.Session s = Supabase.signUp(ctx, EMAIL, PW);
        Prefs.setUserName(ctx, "Budi");
        ProfileActivity a = profile(new Intent(ctx, ProfileActivity.class));
        a.findViewById(R.id.btn_logout).performClick();
        confirm();
        assertEquals(LoginActivity.class.getName(), cls(started(a)));
        assertFalse(Supabase.isLoggedIn(ctx));
        assertEquals("User", Prefs.getUserName(ctx));
        assertNull(server.accounts.userIdForToken(s.accessToken));
    }

    @Test
    public void settingsSavesApiAndClearsChatsInCloudAndLocally() throws Exception {
        Supabase.Session s = Supabase.signUp(ctx, EMAIL, PW);
        ChatDbHelper db = ChatDbHelper.forCurrentUser(ctx);
        Character c = new Character();
        c.remoteId = "c01";
        c.name = "Aria";
        c.id = db.insertCharacter(c);
        ChatMessage m = new ChatMessage();
        m.charId = c.id;
        m.content = "Hai";
        db.insertMessage(m);
        Supabase.insertChatSession(s, "c01", "conv1", "Aria", "");
        Supabase.insertChatMessage(s, "c01", "user", "Hai", m.ts);

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_char_api)).setText(" ");
        a.findViewById(R.id.btn_save_api).performClick();
        assertEquals(Prefs.DEFAULT_CHAR_API, Prefs.getCharApi(ctx));
        a.findViewById(R.id.btn_clear).performClick();
        confirm();
        waitFor(() -> a.getString(R.string.chats_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, db.messageCount(c.id));
        assertTrue(Supabase.getChatMessages(s, "c01").isEmpty());
        assertTrue(Supabase.getChatSessions(s).isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedBeforeUse() throws Exception {
        Supabase.upsertProfile(Supabase.signUp(ctx, EMAIL, PW), "Budi", "Petualang", "Male");
        server.accounts.expiresIn = 0;
        Supabase.Session expired = Supabase.signIn(ctx, EMAIL, PW);
        server.accounts.expiresIn = 3600;
        ProfileActivity a = profile(new Intent(ctx, ProfileActivity.class));
        // The profile can only be read with a fresh token.
        waitFor(() -> "Budi".equals(text(a, R.id.et_user_name)));
        Supabase.Session now = Supabase.loadSession(ctx);
        assertNotEquals(expired.accessToken, now.accessToken);
        assertEquals(expired.userId, server.accounts.userIdForToken(now.accessToken));
    }

    @Test
    public void refusedTokenEndsTheSessionAndOpensLogin() throws Exception {
        server.accounts.expiresIn = 0;
        Supabase.Session s = Supabase.signUp(ctx, EMAIL, PW);
        server.accounts.revokeTokens(s.userId);
        ProfileActivity a = profile(new Intent(ctx, ProfileActivity.class));
        assertEquals(LoginActivity.class.getName(), cls(started(a)));
        assertFalse(Supabase.isLoggedIn(ctx));
    }
}
