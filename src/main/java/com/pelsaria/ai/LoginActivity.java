/*
 * Collects an email and password, checks them locally, then signs in or registers through Supabase
 * on a background thread. The registerMode flag is flipped by the toggle. It picks both the labels
 * that showMode sets and which call submit makes. The busy flag blocks a second submit or a mode
 * flip while a request runs. The result comes back on the UI thread, which either shows a
 * cleaned-up error or starts the next screen and finishes this one.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Email and password sign-in; tv_toggle switches between login and register. Login opens the
 * home screen, register opens the profile in its first-run mode.
 */
public class LoginActivity extends Activity {
    private EditText etEmail, etPassword;
    private TextView tvTitle, btnAction, tvToggle, tvError;
    private View progress;
    /**
     * Copied into the final local reg in submit, and the worker thread and UI callback read only
     * that copy.
     */
    private boolean registerMode = false;
    /**
     * True from the moment submit starts a request until its UI-thread callback runs; both click
     * handlers return early while it is set.
     */
    private boolean busy = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        Prefs.applyTheme(this); super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tvTitle = (TextView) findViewById(R.id.tv_login_title);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnAction = (TextView) findViewById(R.id.btn_action);
        tvToggle = (TextView) findViewById(R.id.tv_toggle);
        tvError = (TextView) findViewById(R.id.tv_login_error);
        progress = findViewById(R.id.login_progress);

        tvToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (busy) return;
            registerMode = !registerMode;
            showMode();
        }});
        btnAction.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); } });
        // Runs once at start so the labels match the initial login mode and the error line starts
        // hidden.
        showMode();
        setLoading(false);
    }

    private void showMode() {
        tvTitle.setText(registerMode ? R.string.register_title : R.string.login_title);
        btnAction.setText(registerMode ? R.string.register : R.string.login);
        tvToggle.setText(registerMode ? R.string.have_account : R.string.no_account);
        showError(null);
    }

    private void showError(String msg) {
        tvError.setText(msg == null ? "" : msg);
        // A null message means no error, so the view is GONE and takes no space; any other string,
        // even an empty one, makes it visible.
        tvError.setVisibility(msg == null ? View.GONE : View.VISIBLE);
    }

    private void setLoading(boolean on) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
        btnAction.setEnabled(!on);
    }

    private void submit() {
        if (busy) return;
        // Only the email is trimmed, so spaces in a password count toward its length: "abc   " is
        // 6 characters and passes the check below.
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Nothing is sent while a field is empty or the password is too short.
        if (email.length() == 0 || password.length() == 0) { showError(getString(R.string.login_invalid)); return; }
        if (password.length() < 6) { showError(getString(R.string.password_min_length)); return; }
        showError(null);
        // Both flags are set before the thread starts, so a quick second tap is already refused.
        busy = true; setLoading(true);
        final boolean reg = registerMode;
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                if (reg) Supabase.signUp(LoginActivity.this, email, password);
                else Supabase.signIn(LoginActivity.this, email, password);
            } catch (Exception e) {
                // Connection failures and empty messages become localized text; other backend
                // messages are shown as they come.
                err = Ui.sanitizeError(LoginActivity.this, e.getMessage());
            }
            final String fErr = err;
            runOnUiThread(new Runnable() { public void run() {
                // Cleared before the outcome is handled, so a failed attempt leaves the form ready
                // for another try.
                busy = false; setLoading(false);
                if (fErr != null) { showError(fErr); return; }
                Intent i;
                if (reg) {
                    // A new account first sets up its profile; ProfileActivity then opens the home screen.
                    i = new Intent(LoginActivity.this, ProfileActivity.class).putExtra("onboarding", true);
                } else {
                    i = new Intent(LoginActivity.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK removes every activity in the task before home
                    // opens, so Back cannot return to this screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                finish();
            }});
        }}).start();
    }
}
