/*
 * Shows and edits the signed-in user's profile (name, persona, gender). Fields are first filled
 * from local Prefs or fixed defaults. A background thread then resolves a Supabase session and
 * fetches the remote profile, handing the results back to the UI thread. The session field stays
 * null until that fetch returns, so saving does nothing before then, and a missing session sends
 * the user to LoginActivity. Saving, logout, password change and chat clearing each run their
 * network work on a worker thread and post UI updates back with runOnUiThread.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class ProfileActivity extends Activity {

    /**
     * Set only by the startup background fetch; while it is null, saveProfile returns at once.
     */
    private Supabase.Session session;
    private EditText etName, etPersona;
    private RadioButton rbMale, rbFemale;
    private Button btnSave;
    private ProgressBar progress;
    /**
     * Blocks a second submit while a save is running; it is cleared only on failure, because a
     * successful save leaves the screen.
     */
    private boolean busy = false;
    /**
     * Read from the "onboarding" intent extra. When true, fields start at defaults, the remote
     * profile is not applied, and a successful save opens MainActivity instead of just finishing.
     */
    private boolean onboarding = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        Prefs.applyTheme(this); super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        BottomNavHelper.setup(this, BottomNavHelper.TAB_PROFILE);

        onboarding = getIntent().getBooleanExtra("onboarding", false);

        etName = (EditText) findViewById(R.id.et_user_name);
        etPersona = (EditText) findViewById(R.id.et_user_persona);
        rbMale = (RadioButton) findViewById(R.id.rb_male);
        rbFemale = (RadioButton) findViewById(R.id.rb_female);
        progress = (ProgressBar) findViewById(R.id.profile_progress);
        btnSave = (Button) findViewById(R.id.btn_save_profile);
        
        // The cached session lets the email appear immediately, before the network call resolves
        // the real session.
        Supabase.Session cached = Supabase.loadSession(this);
        if (cached != null && cached.email != null) {
            TextView tvEmail = (TextView) findViewById(R.id.tv_account_email);
            if (tvEmail != null) tvEmail.setText(cached.email);
        }

        // These defaults are the same ones saveProfile substitutes for blank input and doLogout
        // writes to Prefs.
        if (onboarding) {
            etName.setText("User");
            etPersona.setText("Seseorang yang misterius");
            rbMale.setChecked(true);
        } else {
            etName.setText(Prefs.getUserName(this));
            etPersona.setText(Prefs.getUserPersona(this));
            // Any stored gender other than exactly "Female", including null, leaves Male checked.
            boolean isF = "Female".equals(Prefs.getUserGender(this));
            rbFemale.setChecked(isF);
            rbMale.setChecked(!isF);
        }
        setLoading(false);

        // ensureSession and getProfile run off the main thread. A getProfile failure is swallowed,
        // leaving profile null, so only the session and email get updated.
        new Thread(new Runnable() { public void run() {
            final Supabase.Session s = Supabase.ensureSession(ProfileActivity.this);
            Supabase.Profile remote = null;
            if (s != null) {
                try { remote = Supabase.getProfile(s); } catch (Exception ignored) {}
            }
            final Supabase.Profile profile = remote;
            runOnUiThread(new Runnable() { public void run() {
                // No session means the user is not signed in, so the login screen replaces this
                // one and nothing below runs.
                if (s == null) { goLogin(); return; }
                session = s;
                TextView tvEmail = (TextView) findViewById(R.id.tv_account_email);
                if (tvEmail != null && s.email != null) tvEmail.setText(s.email);

                if (!onboarding && profile != null) {
                    // Only overwrite fields the user has not edited meanwhile
                    boolean nameUnchanged = etName.getText().toString().equals(Prefs.getUserName(ProfileActivity.this));
                    // The fields are compared with Prefs because onCreate filled them from Prefs.
                    // Example: Prefs name is "Ana" and the user typed "Anna" before the fetch
                    // returned, so nameUnchanged is false and the remote name does not overwrite
                    // the edit.
                    boolean personaUnchanged = etPersona.getText().toString().equals(Prefs.getUserPersona(ProfileActivity.this));

                    if (nameUnchanged && profile.userName != null && !profile.userName.equals(Prefs.getUserName(ProfileActivity.this))) {
                        etName.setText(profile.userName);
                    }
                    if (personaUnchanged && profile.persona != null && !profile.persona.equals(Prefs.getUserPersona(ProfileActivity.this))) {
                        etPersona.setText(profile.persona);
                    }
                    // Prefs take the remote values even when the fields kept the user's edits, so
                    // Prefs follow the server whatever the fields show.
                    Prefs.setUserName(ProfileActivity.this, profile.userName);
                    Prefs.setUserPersona(ProfileActivity.this, profile.persona);
                    Prefs.setUserGender(ProfileActivity.this, profile.gender);
                }
                setLoading(false);
            }});
        }}).start();

        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveProfile(); } });
        
        // Logout runs only after the user confirms the dialog.
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.confirmDialog(ProfileActivity.this, getString(R.string.logout), getString(R.string.logout_confirm), getString(R.string.logout), new Runnable() { public void run() { doLogout(); } }).show();
        }});
    }

    /**
     * Spinner visible and save button plus both text fields disabled when on. The radio buttons
     * are left alone.
     */
    private void setLoading(boolean on) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
        btnSave.setEnabled(!on);
        etName.setEnabled(!on);
        etPersona.setEnabled(!on);
    }

    private void saveProfile() {
        if (busy || session == null) return;
        String nameVal = etName.getText().toString().trim();
        String personaVal = etPersona.getText().toString().trim();

        // Blank or whitespace-only input falls back to the defaults; for example "   " trims to
        // length 0 and becomes "User".
        final String name    = nameVal.length() == 0 ? "User" : nameVal;
        final String persona = personaVal.length() == 0 ? "Seseorang yang misterius" : personaVal;
        final String gender  = rbFemale.isChecked() ? "Female" : "Male";

        // busy is set before the thread starts, so a second tap returns at the busy check.
        busy = true; setLoading(true);
        new Thread(new Runnable() { public void run() {
            try {
                // Prefs are written only after upsertProfile returns without throwing. On any
                // exception, local values stay as they were, the sanitized message appears in a
                // toast, and busy and loading are cleared so the user can retry.
                Supabase.upsertProfile(session, name, persona, gender);
                Prefs.setUserName(ProfileActivity.this, name);
                Prefs.setUserPersona(ProfileActivity.this, persona);
                Prefs.setUserGender(ProfileActivity.this, gender);
                runOnUiThread(new Runnable() { public void run() {
                    if (onboarding) goMain();
                    else finish();
                }});
            } catch (final Exception e) { runOnUiThread(new Runnable() { public void run() { busy = false; setLoading(false);
                Toast.makeText(ProfileActivity.this, Ui.sanitizeError(ProfileActivity.this, e.getMessage()), Toast.LENGTH_LONG).show(); } }); }
        }}).start();
    }

    /**
     * Clearing the task means Back cannot return to this screen after the login screen opens.
     */
    private void goLogin() { Intent i = new Intent(this, LoginActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); }

    /**
     * Remote chat deletion is tried only when a cached session exists, and its failure is ignored.
     * The current user's local messages are cleared either way, then the loading dialog is
     * dismissed on the UI thread.
     */
    private void doClearChats() {
        final Dialog loading = Ui.loadingDialog(this, getString(R.string.deleting));
        loading.show();
        new Thread(new Runnable() { public void run() {
            try {
                Supabase.Session s = Supabase.loadSession(ProfileActivity.this);
                if (s != null) Supabase.deleteAllChatData(s);
            } catch (Exception ignored) {}
            ChatDbHelper.forCurrentUser(ProfileActivity.this).clearAllMessages();
            runOnUiThread(new Runnable() { public void run() {
                try { loading.dismiss(); } catch (Exception ignored) {}
            }});
        }}).start();
    }
    
    /**
     * Sign-out and the Prefs reset to the onboarding defaults happen on a worker thread before
     * login opens as a fresh task.
     */
    private void doLogout() {
        new Thread(new Runnable() { public void run() {
            Supabase.Session s = Supabase.loadSession(ProfileActivity.this);
            Supabase.signOut(ProfileActivity.this, s);
            Prefs.setUserName(ProfileActivity.this, "User");
            Prefs.setUserPersona(ProfileActivity.this, "Seseorang yang misterius");
            Prefs.setUserGender(ProfileActivity.this, "Male");
            runOnUiThread(new Runnable() { public void run() {
                Intent i = new Intent(ProfileActivity.this, LoginActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish();
            }});
        }}).start();
    }

    /**
     * On OK, the new password must be at least 6 characters and then equal the confirmation. A
     * failing check marks the offending field with an error and keeps the dialog open; only a
     * valid entry dismisses it and calls doChangePassword.
     */
    private void showChangePasswordDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        final EditText etNew = (EditText) view.findViewById(R.id.dlg_new_password);
        final EditText etConfirm = (EditText) view.findViewById(R.id.dlg_confirm_password);
        final Dialog d = Ui.roundedDialog(this, view);
        view.findViewById(R.id.dlg_pw_btn_cancel).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
        view.findViewById(R.id.dlg_pw_btn_ok).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String newPw = etNew.getText().toString();
            String confirmPw = etConfirm.getText().toString();
            if (newPw.length() < 6) {
                etNew.setError(getString(R.string.password_min_length));
            } else if (!newPw.equals(confirmPw)) {
                etConfirm.setError(getString(R.string.password_mismatch));
            } else {
                d.dismiss();
                doChangePassword(newPw);
            }
        }});
        d.show();
    }

    /**
     * Uses ensureSession rather than the cached session. A missing session becomes the "No
     * session" exception and goes through sanitizeError like any other failure. Success only
     * closes the progress dialog; failure shows an alert with the message.
     */
    private void doChangePassword(final String newPw) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.deleting));
        pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                Supabase.Session s = Supabase.ensureSession(ProfileActivity.this);
                if (s == null) throw new Exception("No session");
                Supabase.updatePassword(s, newPw);
            } catch (Exception e) {
                err = Ui.sanitizeError(ProfileActivity.this, e.getMessage());
            }
            final String fErr = err;
            runOnUiThread(new Runnable() { public void run() {
                // A failing dismiss is ignored so the error alert can still be shown.
                try { pd.dismiss(); } catch (Exception ignored) {}
                if (fErr != null) {
                    Ui.alertDialog(ProfileActivity.this, getString(R.string.change_password), getString(R.string.password_change_failed) + "\n" + fErr).show();
                }
            }});
        }}).start();
    }

    private void goMain() { Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); }

    /**
     * Passing zero for both animations turns off the exit transition.
     */
    @Override public void onBackPressed() { super.onBackPressed(); overridePendingTransition(0, 0); }

}
