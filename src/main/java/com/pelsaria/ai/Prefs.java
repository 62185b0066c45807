/*
 * Static accessors over one private SharedPreferences file holding the chat endpoint, key and
 * model, the character API URL, filter and sort state, the onboarding flag, user profile, language
 * and theme. Activities call applyTheme before super.onCreate; it applies the saved or detected
 * language to resources and the default Locale, sets the light or dark style, and posts a runnable
 * that sets the system-bar icon colour once the window exists. Language comes from the saved
 * choice, else the system language if listed in SUPPORTED_LANGS, else English; on API 33 and up
 * syncSystemLocales and pushAppLocale reach the system locale service through reflection. Setters
 * use apply(), so disk writes are asynchronous.
 */
package com.pelsaria.ai;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Pengaturan persona, API & tampilan. */
public class Prefs {

    /**
     * Every key below is stored in this one file.
     */
    private static final String FILE = "persona_settings";
    private static final String KEY_ENDPOINT = "endpoint";
    private static final String KEY_APIKEY = "api_key";
    private static final String KEY_MODEL = "model";
    private static final String KEY_CHAR_API = "char_api";
    private static final String KEY_AUTO_FILTER = "auto_filter_done";
    private static final String KEY_ONBOARDING_DONE = "onboarding_done";
    private static final String KEY_CATS = "cats";
    private static final String KEY_SORT = "sort";
    private static final String KEY_LANG = "lang";
    private static final String KEY_THEME = "theme";

    /**
     * Same fallback model name that OpenAiCompatProvider uses for a null or empty model.
     */
    public static final String DEFAULT_MODEL = "openai";
    public static final String DEFAULT_ENDPOINT = "https://text.pollinations.ai/openai";
    public static final String DEFAULT_CHAR_API = "https://char-api.example/get_characters.php";

    /**
     * Must run before the activity creates its views, since setTheme only affects views inflated
     * afterwards.
     */
    public static void applyTheme(Activity a) {
        // Pertama kali onCreate: setting locale dulu, sebelum setTheme
        applyLocale(a);
        boolean dark = isDark(a);
        a.setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        try {
            // Posting defers the bar flags until the decor view's queue runs; any failure is
            // ignored and the bars keep their current icons.
            a.getWindow().getDecorView().post(new ThemeRunnable(a, dark));
        } catch (Exception ignored) {}
    }

    public static boolean isDark(Context c) {
        // Only the exact value "dark" selects the dark theme; unset or any other value gives
        // light.
        return "dark".equals(prefs(c).getString(KEY_THEME, "light"));
    }

    // ═══ Localization ═══
    /** Bahasa yang didukung: id, en, es, pt, fr, de, ja, ko */
    public static final String[] SUPPORTED_LANGS = {
        "id",   // Bahasa Indonesia
        "en",   // English
        "es",   // Español
        "pt",   // Português
        "fr",   // Français
        "de",   // Deutsch
        "ja",   // 日本語
        "ko"    // 한국어
    };
    /** Nama tampilan sesuai bahasa masing-masing */
    public static final String[] SUPPORTED_LANG_NAMES = {
        "Bahasa Indonesia",
        "English",
        "Español",
        "Português",
        "Français",
        "Deutsch",
        "日本語",
        "한국어"
    };

    public static String getLang(Context c) {
        // An empty string means the user never picked a language, which triggers detection from
        // the system.
        String saved = prefs(c).getString(KEY_LANG, "");

        // Kalau user belum pilih bahasa → deteksi dari sistem Android
        if (saved.length() > 0) return saved;

        String sys = systemLanguage();
        // Mapping "in" (lama) → "id" (standar ISO 639)
        if ("in".equals(sys)) sys = "id";

        // E.g. a system language of "fr" is returned as is, while one not in the list, such as
        // "zh", falls through to English.
        for (int i = 0; i < SUPPORTED_LANGS.length; i++) {
            if (SUPPORTED_LANGS[i].equals(sys)) return sys;
        }
        // Fallback ke English untuk bahasa sistem yang tidak didukung
        return "en";
    }

    /**
     * Uses the first configured locale on API 24 and up, the single configuration locale before
     * that, and the JVM default if the configuration cannot be read or has no locale.
     */
    private static String systemLanguage() {
        try {
            android.content.res.Configuration cfg = Resources.getSystem().getConfiguration();
            java.util.Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                android.os.LocaleList list = cfg.getLocales();
                locale = list.get(0);
            } else {
                locale = cfg.locale;
            }
            if (locale != null) return locale.getLanguage();
        } catch (Exception ignored) {}
        return java.util.Locale.getDefault().getLanguage();
    }

    public static void setLang(Context c, String lang) {
        prefs(c).edit().putString(KEY_LANG, lang).apply();
    }

    /** Cek apakah bahasa saat ini Indonesia */
    public static boolean isIndonesian(Context c) {
        return "id".equals(getLang(c));
    }

    /** Register locale override setiap kali activity dibuat */
    public static void applyLocale(Activity activity) {
        try {
            // Builds a language-only Locale, makes it the JVM default, and pushes it into this
            // activity's resources; on any failure the current locale is left unchanged.
            java.util.Locale locale = new java.util.Locale(getLang(activity));
            java.util.Locale.setDefault(locale);
            Resources res = activity.getResources();
            android.content.res.Configuration config = new android.content.res.Configuration(
                res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception ignored) {}
    }

    /**
     * Process-wide and never reset, so the sync runs at most once until the process restarts.
     */
    private static boolean localesSynced = false;

    /** Sinkronkan locale sistem ↔ pref app, sekali per proses */
    public static void syncSystemLocales(Activity activity) {
        if (localesSynced) return;
        // Set before the work, so a failed attempt is not retried in the same process.
        localesSynced = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The locale service is looked up by name and its methods found by reflection, so
                // no compile-time dependency on the API 33 classes is needed.
                Object langMgr = activity.getSystemService("locale");
                if (langMgr == null) return;
                // Baca locale sistem via reflection (getApplicationLocales())
                java.lang.reflect.Method getAppLocales =
                        langMgr.getClass().getMethod("getApplicationLocales");
                LocaleList sysLocales = (LocaleList) getAppLocales.invoke(langMgr);
                String appLang = getLang(activity);
                // Compares only the first system app locale; a null or empty list counts as a
                // mismatch and pushes the app's language.
                boolean match = sysLocales != null && !sysLocales.isEmpty()
                        && langMatch(sysLocales.get(0).getLanguage(), appLang);
                if (!match) {
                    pushAppLocale(activity, appLang);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Push locale sistem via reflection (checked exception safe) */
    public static void pushAppLocale(Activity activity, String lang) {
        // Below API 33 this does nothing, and applyLocale alone decides the language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            Object langMgr = activity.getSystemService("locale");
            if (langMgr == null) return;
            java.lang.reflect.Method setter =
                    langMgr.getClass().getMethod("setApplicationLocales", LocaleList.class);
            setter.invoke(langMgr, new LocaleList(new java.util.Locale(lang)));
        } catch (Exception ignored) {
            // Fallback: setLocale sudah handle via applyLocale
        }
    }

    private static boolean langMatch(String sys, String app) {
        // Both sides map the legacy "in" code to "id", so "in" and "id" compare as equal.
        String s = "in".equals(sys) ? "id" : sys;
        String a = "in".equals(app) ? "id" : app;
        return s.equals(a);
    }

    /**
     * Stored as given; isDark recognises only "dark".
     */
    public static void setThemeMode(Context c, String mode) {
        prefs(c).edit().putString(KEY_THEME, mode).apply();
    }

    public static int attrColor(Context c, int attr) {
        android.util.TypedValue tv = new android.util.TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        // Returns the raw data word, which for a colour attribute is the ARGB value; an unresolved
        // attribute leaves the default 0.
        return tv.data;
    }

    /** Ikon status/nav bar gelap untuk tema terang, terang untuk tema gelap. */
    static class ThemeRunnable implements Runnable {
        private final Activity activity;
        private final boolean dark;

        ThemeRunnable(Activity a, boolean d) {
            this.activity = a;
            this.dark = d;
        }

        public void run() {
            try {
                View decor = activity.getWindow().getDecorView();
                // Read-modify-write keeps other flags already on the decor view, such as the
                // layout flags OnboardingActivity sets after applyTheme returns.
                int flags = decor.getSystemUiVisibility();
                // A dark theme clears the light-bar flags to get light icons; a light theme sets
                // them to get dark icons.
                if (dark) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                decor.setSystemUiVisibility(flags);
            } catch (Exception ignored) {}
        }
    }

    public static String getEndpoint(Context c) {
        return prefs(c).getString(KEY_ENDPOINT, DEFAULT_ENDPOINT);
    }

    public static void setEndpoint(Context c, String s) {
        prefs(c).edit().putString(KEY_ENDPOINT, s).apply();
    }

    public static String getApiKey(Context c) {
        return prefs(c).getString(KEY_APIKEY, "");
    }

    public static void setApiKey(Context c, String s) {
        prefs(c).edit().putString(KEY_APIKEY, s).apply();
    }

    public static String getModel(Context c) {
        return prefs(c).getString(KEY_MODEL, DEFAULT_MODEL);
    }

    public static void setModel(Context c, String s) {
        prefs(c).edit().putString(KEY_MODEL, s).apply();
    }

    /** Auto-migrate old URLs to current domain */
    public static String getCharApi(Context c) {
        // Rewrites stored legacy hosts in a chain and saves each step, so one call moves any older
        // value all the way to the current host.
        String url = prefs(c).getString(KEY_CHAR_API, DEFAULT_CHAR_API);
        // The local-port host is rewritten to the legacy API host, which the following step then
        // handles.
        if (url != null && url.contains("localhost:8082")) {
            url = url.replace("http://localhost:8082", "https://legacy-api.example/api");
            prefs(c).edit().putString(KEY_CHAR_API, url).apply();
        }
        // Migrate from possible old domains to current
        if (url != null && url.contains("old-host.example")) {
            url = url.replace("https://old-host.example", "https://tunnel-host.example");
            prefs(c).edit().putString(KEY_CHAR_API, url).apply();
        }
        // Runs after the two rewrites above, so values they just produced are carried forward to
        // the tunnel host.
        if (url != null && url.contains("legacy-api.example")) {
            url = url.replace("https://legacy-api.example/api", "https://tunnel-host.example");
            prefs(c).edit().putString(KEY_CHAR_API, url).apply();
        }
        // Migrate from tunnel host to current host
        if (url != null && url.contains("tunnel-host.example")) {
            url = url.replace("https://tunnel-host.example", "https://char-api.example");
            prefs(c).edit().putString(KEY_CHAR_API, url).apply();
        }
        return url;
    }

    public static void setCharApi(Context c, String s) {
        prefs(c).edit().putString(KEY_CHAR_API, s).apply();
    }

    public static String getSort(Context c) {
        return prefs(c).getString(KEY_SORT, "");
    }

    public static boolean isOnboardingDone(Context c) {
        return prefs(c).getBoolean(KEY_ONBOARDING_DONE, false);
    }

    public static void setOnboardingDone(Context c, boolean v) {
        prefs(c).edit().putBoolean(KEY_ONBOARDING_DONE, v).apply();
    }

    public static void setSort(Context c, String s) {
        prefs(c).edit().putString(KEY_SORT, s).apply();
    }

    /**
     * Stored as one comma-joined string; empty pieces are skipped, so "a,,b" gives [a, b] and an
     * empty value gives an empty list.
     */
    public static List<String> getCats(Context c) {
        String s = prefs(c).getString(KEY_CATS, "");
        List<String> list = new ArrayList<String>();
        if (s.length() > 0) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0) list.add(parts[i]);
            }
        }
        return list;
    }

    /**
     * Joins items with commas and no trailing separator, e.g. [a, b] is stored as "a,b".
     */
    public static void setCats(Context c, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(list.get(i));
        }
        prefs(c).edit().putString(KEY_CATS, sb.toString()).apply();
    }

    public static boolean isAutoFilterDone(Context c) {
        return prefs(c).getBoolean(KEY_AUTO_FILTER, false);
    }

    public static void setAutoFilterDone(Context c, boolean v) {
        prefs(c).edit().putBoolean(KEY_AUTO_FILTER, v).apply();
    }

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_USER_PERSONA = "user_persona";

    public static String getUserName(Context c) {
        return prefs(c).getString(KEY_USER_NAME, "User");
    }

    public static void setUserName(Context c, String s) {
        prefs(c).edit().putString(KEY_USER_NAME, s).apply();
    }

    public static String getUserPersona(Context c) {
        return prefs(c).getString(KEY_USER_PERSONA, "Seseorang yang misterius");
    }

    public static void setUserPersona(Context c, String s) {
        prefs(c).edit().putString(KEY_USER_PERSONA, s).apply();
    }

    public static String getUserGender(Context c) {
        String g = prefs(c).getString(KEY_USER_GENDER, "Male");
        // Anything other than "Female", including unset values, reads as "Male"; setUserGender
        // applies the same normalisation on write.
        return "Female".equals(g) ? "Female" : "Male";
    }

    public static void setUserGender(Context c, String s) {
        prefs(c).edit().putString(KEY_USER_GENDER, "Female".equals(s) ? "Female" : "Male").apply();
    }

    private static SharedPreferences prefs(Context c) {
        // Every accessor opens the same private file by name rather than holding an instance.
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
