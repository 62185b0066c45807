/*
 * Runs the settings screen: character API address, light or dark theme, clearing chats and logging
 * out. onCreate copies stored values from Prefs into the views and gives each control its own
 * listener class. The listeners write back to Prefs, recreate the activity after a theme change,
 * and run network and database work on plain threads. They return to the UI thread through
 * runOnUiThread for dialogs, toasts and navigation.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    private EditText etCharApi;
    /**
     * Theme in force when the layout was inflated, checked again in onResume.
     */
    private boolean appliedDark;
    private ChatDbHelper db;

    @Override
    protected void onCreate(Bundle b) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        Prefs.applyTheme(this);
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        appliedDark = Prefs.isDark(this);
        db = ChatDbHelper.forCurrentUser(this);

        etCharApi = (EditText) findViewById(R.id.et_char_api);
        etCharApi.setText(Prefs.getCharApi(this));

        findViewById(R.id.btn_open_profile).setOnClickListener(new OpenProfileListener());

        findViewById(R.id.btn_save_api).setOnClickListener(new SaveApiListener());

        RadioButton rbLight = (RadioButton) findViewById(R.id.rb_light);
        RadioButton rbDark = (RadioButton) findViewById(R.id.rb_dark);
        // Checked before the listener is attached, so this first selection neither saves a theme
        // nor triggers recreate.
        if (Prefs.isDark(this)) rbDark.setChecked(true); else rbLight.setChecked(true);
        ((RadioGroup) findViewById(R.id.rg_theme)).setOnCheckedChangeListener(new ThemeChangeListener());

        findViewById(R.id.btn_clear).setOnClickListener(new ClearChatsListener());
        findViewById(R.id.btn_logout).setOnClickListener(new LogoutListener());
    }

    /** Keluar dari akun: sign out Supabase, reset data user lokal, balik ke login. */
    private void doLogout() {
        // Runs on its own thread because it calls Supabase sign-out; LoginRedirect brings control
        // back to the UI thread.
        new Thread(new LogoutTask()).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // kalau tema berubah sejak activity dibuat, recreate
        if (Prefs.isDark(this) != appliedDark) recreate();
    }

    private void saveFields() {
        String api = etCharApi.getText().toString().trim();
        // Blank input falls back to the default address, and the stored value is then written back
        // so the field shows what was saved.
        if (api.length() == 0) api = Prefs.DEFAULT_CHAR_API;
        Prefs.setCharApi(this, api);
        etCharApi.setText(api);
    }

    // ================================================================
    //  CLASS INNER
    // ================================================================
    class OpenProfileListener implements View.OnClickListener {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(activity, ProfileActivity.class));
        }
    }

    class SaveApiListener implements View.OnClickListener {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void onClick(View v) {
            activity.saveFields(); Toast.makeText(activity, "API karakter tersimpan", Toast.LENGTH_SHORT).show();
        }
    }

    class ThemeChangeListener implements RadioGroup.OnCheckedChangeListener {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void onCheckedChanged(RadioGroup g, int id) {
            // Stored as the string "dark" or "light". After recreate, onCreate records the new
            // theme in appliedDark, so onResume does not recreate again.
            Prefs.setThemeMode(activity, id == R.id.rb_dark ? "dark" : "light");
            activity.recreate();
        }
    }

    class ClearChatsListener implements View.OnClickListener {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void onClick(View v) {
            // Locale is applied before the dialog strings are read so they follow the chosen
            // language.
            Prefs.applyLocale(activity);
            Ui.confirmDialog(activity,
                    activity.getString(R.string.clear_chats_title),
                    activity.getString(R.string.clear_chats_msg),
                    activity.getString(R.string.delete_label), new ClearChatsAction())
              .show();
        }

        class ClearChatsAction implements Runnable {
            @Override
            public void run() {
                // The dialog is shown on the UI thread before the worker starts and handed to it,
                // so the worker can close it when done.
                final Dialog loading = Ui.loadingDialog(activity, activity.getString(R.string.deleting));
                loading.show();
                new Thread(new DeleteChatDataTask(loading)).start();
            }

            class DeleteChatDataTask implements Runnable {
                private final Dialog loading;

                DeleteChatDataTask(Dialog loading) { this.loading = loading; }

                @Override
                public void run() {
                    // The remote delete runs only with a stored session, and any exception is
                    // swallowed so the local clearing below still runs.
                    try {
                        Supabase.Session s = Supabase.loadSession(activity);
                        if (s != null) Supabase.deleteAllChatData(s);
                    } catch (Exception ignored) {}
                    // Called in every case, whether or not the remote delete worked.
                    activity.db.clearAllMessages();
                    activity.runOnUiThread(new ClearDoneTask(loading));
                }

                class ClearDoneTask implements Runnable {
                    private final Dialog loading;

                    ClearDoneTask(Dialog loading) { this.loading = loading; }

                    @Override
                    public void run() {
                        // A failed dismiss is ignored so the toast is still shown.
                        try { loading.dismiss(); } catch (Exception ignored) {}
                        Toast.makeText(activity, activity.getString(R.string.chats_cleared), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    class LogoutListener implements View.OnClickListener {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void onClick(View v) {
            Ui.confirmDialog(activity,
                    activity.getString(R.string.logout),
                    activity.getString(R.string.logout_confirm),
                    activity.getString(R.string.logout), new LogoutConfirmAction())
              .show();
        }

        class LogoutConfirmAction implements Runnable {
            @Override
            public void run() {
                activity.doLogout();
            }
        }
    }

    class LogoutTask implements Runnable {
        private final SettingsActivity activity = SettingsActivity.this;

        @Override
        public void run() {
            // The session may be null and is passed to signOut as it is.
            Supabase.Session s = Supabase.loadSession(activity);
            Supabase.signOut(activity, s);

            // Resets the local profile to fixed values so the stored name, persona and gender no
            // longer carry the signed-out user's entries.
            Prefs.setUserName(activity, "User");
            Prefs.setUserPersona(activity, "Seseorang yang misterius");
            Prefs.setUserGender(activity, "Male");
            activity.runOnUiThread(new LoginRedirect());
        }

        class LoginRedirect implements Runnable {
            private final SettingsActivity activity = SettingsActivity.this;

            @Override
            public void run() {
                Intent i = new Intent(activity, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back
                // from the login screen does not return to settings or chats.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
                activity.finish();
            }
        }
    }
}
