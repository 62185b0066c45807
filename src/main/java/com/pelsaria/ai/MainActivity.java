/*
 * Shows the home screen: a grid of remote characters fetched page by page on background threads,
 * with infinite scroll, debounced search and a sort/category filter dialog. Each background thread
 * posts its result through runOnUiThread, and that callback is the only place the grid state is
 * changed (remoteItems, currentPage, loading, hasMore); loadSeq makes sure only the newest request
 * wins. Tapping a card opens a character card; starting a chat fetches the detail, inserts or
 * updates the local row, translates the greeting when needed and then opens ChatActivity. The
 * screen also handles shared-character deep links, announcements, a mandatory APK update checked
 * against this app's signatures, and live theme and language switching.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity {

    private static final String DONATE_URL = "https://buymeacoffee.com/sample_maker";
    /**
     * Intent key for the local database row id (a long) that openChat hands to ChatActivity.
     */
    public static final String EXTRA_CHAR_ID = "char_id";
    /**
     * String extra that carries a remote character id. onCreate forwards it to SplashActivity when
     * onboarding is not finished, and handleDeepLink reads it and then removes it.
     */
    public static final String EXTRA_SHARED_CHARACTER = "shared_character_id";
    /**
     * The update extras are used only as a pair: onCreate shows the update dialog only when both
     * are present, and onActivityResult falls back to them when the pending fields are null.
     */
    public static final String EXTRA_UPDATE_URL = "extra_update_url";
    public static final String EXTRA_UPDATE_VERSION = "extra_update_version";

    private GridView grid;
    private TextView tvEmpty;
    private View loadingInitial, loadingMore;
    private EditText etSearch;
    private View filterDot;

    private ChatDbHelper db;
    private RemoteGridAdapter adapter;

    // Grid data
    private final List<RemoteApi.RemoteCharacter> remoteItems = new ArrayList<>();
    /**
     * Last page whose non-empty result was applied. It stays 0 until the first success, and
     * loadMore does nothing while it is 0. In default mode it holds the random page actually
     * fetched, for example 537, so the next scroll asks for 538.
     */
    private int currentPage = 0;
    /**
     * True from the start of a loadPage call until its own result or error callback runs on the UI
     * thread. It blocks scroll-triggered load-more and decides which loading indicator updateUi
     * shows.
     */
    private boolean loading = false;
    private int loadSeq = 0;              // the latest loadPage call; older results are ignored
    /**
     * Set to false when a result comes back empty, which stops infinite scroll. Only a later
     * non-empty result sets it back to true.
     */
    private boolean hasMore = true;
    private String searchQuery = "";      // active query (empty = none)
    /**
     * Last query actually sent to translateQueryAndSearch. The debounce and the IME search action
     * both skip a query equal to this one, so retyping the same text does not reload the grid.
     */
    private String lastTypedQuery = "";

    /**
     * The single delayed search currently posted on handler. Every text change removes it before
     * posting its replacement.
     */
    private Runnable pendingSearch;
    /**
     * Created on the thread that builds the activity, so posted searches run on the UI thread and
     * can touch views and fields directly.
     */
    private final Handler handler = new Handler();

    // ---- Filter state (applied in dialog) ----
    private String selectedSort = "";
    /**
     * A LinkedHashSet keeps the order in which categories were added, so joinCats sends them in
     * that order and the same category is never included twice.
     */
    private final Set<String> selectedCats = new LinkedHashSet<>();
    /**
     * Parallel to SORT_VALUES by index: chip i shows SORT_LABELS[i] and selects SORT_VALUES[i].
     */
    private static final String[] SORT_LABELS   = {"Trending", "Popular", "Top Rated", "Terbaru"};
    private static final String[] SORT_VALUES   = {"trending", "popular", "top_rated", "latest"};
    /**
     * Each entry is both the chip label in the filter dialog and the value that joinCats
     * URL-encodes for the API.
     */
    private static final String[] CATEGORIES = {
        "Action", "Adventure", "Age Play", "AI Assistant", "Anime", "Anthro", "Bondage",
        "Cheating", "Chubby", "Comedy", "Corruption", "Crossdressing", "Dominant", "Drama",
        "English", "Fat", "Feet", "Female", "FemalePOV", "Femboy", "Fictional Media",
        "Friend", "Furry", "Futanari", "Game", "Gentle Dom", "Giant", "Gothic", "Hero",
        "Historical", "Horror", "Inanimate", "Inflation", "LGBTQ+", "Low Quality", "Magic",
        "Male", "MalePOV", "Married Partner", "Mature", "MILF", "Mind Control", "MLM",
        "Monster", "Multiple Characters", "Muscle", "Mystery", "Mythological", "Nature",
        "Non-Binary", "Non-English", "NTR", "Omegaverse", "Original Character", "Partner",
        "Pregnant", "Real", "Romantic", "Roommate", "RPG", "Sadistic", "Scenario",
        "Sci-Fi", "Servant", "Size Difference", "Slave", "Smell", "Specified POV",
        "Submissive", "Supernatural", "Switch", "Tomboy", "Trans", "Transformation",
        "Tsundere", "Villain", "Wholesome", "WLW", "Yandere"
    };
    /**
     * refreshCatChips ignores taps that would add a sixth category, and its counter shows the
     * count out of this limit.
     */
    private static final int MAX_CATS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        // Runs before super.onCreate and setContentView, so whatever it sets on the activity is in
        // place before the layout is inflated.
        Prefs.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Datang dari deep link tapi onboarding belum selesai: serahkan ke
        // SplashActivity beserta id karakternya
        if (peekDeepLinkId(getIntent()) != null && !Prefs.isOnboardingDone(this)) {
            // peekDeepLinkId does not consume the intent data, so calling it a second time gives
            // the same id. finish() followed by return skips all setup, so this instance never
            // starts a load.
            startActivity(new Intent(this, SplashActivity.class)
                    .putExtra(EXTRA_SHARED_CHARACTER,
                            peekDeepLinkId(getIntent())));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Catat mode tema yang dipakai Activity ini, supaya onResume() hanya
        // me-refresh kalau modenya benar-benar berubah
        appliedDark = Prefs.isDark(this);
        BottomNavHelper.setup(this, BottomNavHelper.TAB_HOME);
        applyTitleGradient();

        // Local characters are looked up and stored in the database of the current user, so the
        // same remote id can map to different rows for different accounts.
        db = ChatDbHelper.forCurrentUser(this);
        selectedSort = Prefs.getSort(this);
        // Restores the filter from Prefs, so the first loadPage below already uses the saved sort
        // and categories.
        selectedCats.addAll(Prefs.getCats(this));

        // Auto filter by gender on first load (for logged-in users, no prior filter)
        if (selectedCats.isEmpty() && !Prefs.isAutoFilterDone(this)
                && Supabase.isLoggedIn(this)) {
            // getGenderBasedCats gives {"Male"} for a saved gender of "Female" and {"Female"} in
            // every other case. The result is saved and the done flag is set, so this block does
            // not run again once the flag is stored.
            selectedCats.addAll(getGenderBasedCats());
            Prefs.setAutoFilterDone(this, true);
            Prefs.setCats(this, new ArrayList<>(selectedCats));
        }

        grid = (GridView) findViewById(R.id.grid_characters);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        loadingInitial = findViewById(R.id.loading_initial);
        loadingMore = findViewById(R.id.loading_more);
        etSearch = (EditText) findViewById(R.id.et_search);
        filterDot = findViewById(R.id.filter_dot);

        // Setup grid
        adapter = new RemoteGridAdapter();
        grid.setAdapter(adapter);
        // Scroll ke bawah -> maju halaman & minta halaman baru (infinite scroll)
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Prefetches when the last visible item is within 4 of the end. Example: 20 items,
                // first visible 10, 6 visible gives 16 >= 16, so loadMore runs. totalItemCount > 0
                // keeps an empty grid from triggering it.
                if (!loading && hasMore && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                    loadMore();
                }
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position maps straight into remoteItems through getItem, because the grid shows
                // no header or extra rows.
                RemoteApi.RemoteCharacter it = (RemoteApi.RemoteCharacter) adapter.getItem(position);
                openRemoteCharacter(it);
            }
        });

        // Search (debounce → re-query API)
        pendingSearch = new Runnable() { public void run() {} };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            // Debounce: each change cancels the previous pending search, so the query runs only
            // 600 ms after the last keystroke. Trimming makes "cat " and "cat" the same query.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                handler.removeCallbacks(pendingSearch);
                final String q = s.toString().trim();
                pendingSearch = new Runnable() {
                    public void run() {
                        // The lastTypedQuery check keeps an edit that only adds or removes outer
                        // spaces from reloading page 1.
                        if (!q.equals(lastTypedQuery)) {
                            lastTypedQuery = q;
                            translateQueryAndSearch(q);
                        }
                    }
                };
                handler.postDelayed(pendingSearch, 600);
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // The search key cancels the pending debounce and searches immediately. It returns
                // true to consume the action; any other action returns false so the default
                // handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handler.removeCallbacks(pendingSearch);
                    String q = etSearch.getText().toString().trim();
                    if (!q.equals(lastTypedQuery)) {
                        lastTypedQuery = q;
                        translateQueryAndSearch(q);
                    }
                    return true;
                }
                return false;
            }
        });

        // Bottom nav
        BottomNavHelper.setup(this, BottomNavHelper.TAB_HOME);
        findViewById(R.id.nav_home).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Klik Home: selalu scroll ke atas. Muat halaman default (1) cuma kalau
                // beda dari halaman yang lagi ditampilkan.
                grid.smoothScrollToPosition(0);
                // In default mode currentPage usually holds the random page, so this tap normally
                // starts a fresh load. Whenever the page is not 1, a new page is fetched.
                if (currentPage != 1) loadPage(1);
            }
        });

        // Filter button
        findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showFilterDialog(); }
        });
        // Called after the saved filter is restored, so the dot shows right away whether a sort or
        // any category is active.
        updateFilterDot();

        // Theme button
        ImageButton themeBtn = (ImageButton) findViewById(R.id.btn_theme);
        updateThemeIcon(themeBtn);
        themeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean wasDark = Prefs.isDark(MainActivity.this);
                Prefs.setThemeMode(MainActivity.this, wasDark ? "light" : "dark");
                // appliedDark is updated before refreshTheme, so the next onResume sees no change
                // and does not refresh a second time.
                appliedDark = Prefs.isDark(MainActivity.this);
                // Switches the theme of this activity without recreate(). refreshTheme then reads
                // the theme attributes again and repaints the existing views.
                setTheme(appliedDark ? R.style.AppTheme_Dark : R.style.AppTheme);
                refreshTheme(); // Live refresh UI
            }
        });

        // Language button
        findViewById(R.id.btn_lang).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showLanguagePicker(); }
        });

        // Load remote catalog (page 1)
        loadPage(1);

        // Buka karakter bersama dari deep link "pelsaria://chat?id=..."
        if (!handleDeepLink(getIntent())) {
            // Tidak ada karakter bersama: cek apakah ada pengumuman terbaru
            showAnnouncement();
        }

        // Tampilkan dialog pembaruan kalau intent membawa info versi baru
        String upd = getIntent().getStringExtra(EXTRA_UPDATE_VERSION);
        String updUrl = getIntent().getStringExtra(EXTRA_UPDATE_URL);
        if (upd != null && updUrl != null) {
            // Kept in fields so onActivityResult can install or show the dialog again after the
            // user returns from the install-permission screen.
            mPendingUpdateVersion = upd;
            mPendingUpdateUrl = updUrl;
            showUpdateDialog(upd, updUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // User balik dari halaman Allow Unknown Sources -> coba install lagi
        if (requestCode == REQ_UNKNOWN_SOURCES) {
            // Apapun resultCode-nya, cek ulang izin via canRequestPackageInstalls() —
            // kalau sekarang sudah diizinkan, langsung install.
            String ver = mPendingUpdateVersion;
            String url = mPendingUpdateUrl;
            // When the pending fields are null, version and URL are read again from the current
            // intent extras; if either is still missing, nothing happens.
            if (ver == null) {
                // fallback ambil ulang dari intent
                ver = getIntent().getStringExtra(EXTRA_UPDATE_VERSION);
                url = getIntent().getStringExtra(EXTRA_UPDATE_URL);
            }
            if (ver == null || url == null) return;

            // Starts as true, so below Android O, where no per-app install permission is queried,
            // and when the query throws, the file check below still runs.
            boolean canInstall = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canInstall = getPackageManager().canRequestPackageInstalls();
                }
            } catch (Exception ignored) {}

            if (canInstall) {
                File f = UpdateManager.apkFile(this, ver);
                // Installs only a cached APK for this version that exists, is not empty and passes
                // isOwnUpdate. In every other case the update dialog is shown again so the user
                // can retry.
                if (f.exists() && f.length() > 0 && isOwnUpdate(f)) {
                    UpdateManager.installApk(this, f);
                    return;
                }
            }
            // Belum bisa install -> tampilkan dialog update lagi biar bisa coba lagi.
            mPendingUpdateVersion = ver;
            mPendingUpdateUrl = url;
            showUpdateDialog(ver, url);
        }
    }

    // ---- Language Picker ----

    private void showLanguagePicker() {
        Prefs.applyLocale(this);

        LayoutInflater inf = LayoutInflater.from(this);
        View container = inf.inflate(R.layout.dialog_list, null);
        ((TextView) container.findViewById(R.id.dlg_title)).setText(getString(R.string.language_title));
        LinearLayout list = (LinearLayout) container.findViewById(R.id.dlg_list);
        // The dialog is created before the loop because each option's click listener captures it
        // in order to dismiss it.
        final Dialog dialog = Ui.roundedDialog(this, container);

        String currentLang = Prefs.getLang(this);
        String[] langCodes = Prefs.SUPPORTED_LANGS;
        String[] langNames = Prefs.SUPPORTED_LANG_NAMES;

        // SUPPORTED_LANGS and SUPPORTED_LANG_NAMES are read by the same index, so entry i pairs a
        // code with its display name.
        for (int i = 0; i < langCodes.length; i++) {
            final String lang = langCodes[i];
            View item = inf.inflate(R.layout.item_dialog_option, list, false);

            TextView label = (TextView) item.findViewById(R.id.opt_label);
            label.setText(langNames[i]);

            // Marks the current language with a bold colored label and a visible check icon.
            if (lang.equals(currentLang)) {
                label.setTextColor(0xFF0EA5E9);
                label.setTypeface(label.getTypeface(), Typeface.BOLD);
                item.findViewById(R.id.opt_check).setVisibility(View.VISIBLE);
            }

            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // Choosing the current language only closes the dialog. Choosing another one
                    // saves it, pushes it as the app locale and calls recreate(), which rebuilds
                    // the activity so every string is loaded again.
                    if (!lang.equals(Prefs.getLang(MainActivity.this))) {
                        Prefs.setLang(MainActivity.this, lang);
                        Prefs.pushAppLocale(MainActivity.this, lang);
                        recreate();
                    }
                }
            });
            list.addView(item);
        }
        dialog.show();
    }

    // ---- Theme ----

    // Mode tema (gelap/terang) yang saat ini dipakai Activity ini; onResume()
    // hanya me-refresh tampilan kalau mode di Prefs sudah berbeda.
    private boolean appliedDark;

    @Override
    protected void onResume() {
        super.onResume();

        Prefs.applyLocale(this);

        boolean wantDark = Prefs.isDark(this);
        // Refreshes only when the saved mode differs from the one this activity last applied, for
        // example after the theme was changed on another screen.
        if (wantDark != appliedDark) {
            appliedDark = wantDark;
            setTheme(appliedDark ? R.style.AppTheme_Dark : R.style.AppTheme);
            refreshTheme();
        }
    }

    @Override
    public void onBackPressed() {
        Prefs.applyLocale(this);
        // Back never leaves directly: it asks for confirmation, and confirming calls
        // finishAffinity, which finishes this activity and the activities below it in the same
        // task.
        Ui.confirmDialog(this,
                getString(R.string.exit_app_title),
                getString(R.string.exit_app_msg),
                getString(R.string.confirm_exit),
                new Runnable() { public void run() { finishAffinity(); } }).show();
    }

    // ---- Loading ----

    /** Search: query dikirim apa adanya ke API, lalu muat ulang dari halaman 1. */
    private void translateQueryAndSearch(String q) {
        // The text is stored unchanged. An empty query makes isDefaultMode depend only on sort and
        // categories, so clearing the search box goes back to the default or filter listing.
        searchQuery = q;
        loadPage(1);
    }

    /** Muat halaman baru (bukan tambahan) dari server. */
    private void loadPage(int page) {
        loadPage(page, false);
    }

    /** Ambil halaman setelah currentPage (load-more). */
    private void loadMore() {
        // No load-more can happen before a first page has been applied, because currentPage is
        // still 0 at that point.
        if (currentPage <= 0) return;
        loadPage(currentPage + 1, true);
    }

    // ---- First-page rule ----
    // Mode default (tanpa query, tanpa sort, tanpa filter kategori): halaman pertama
    // diambil dari halaman acak 1..1000.

    private boolean isDefaultMode() {
        // Example: query "", sort "" and no categories gives true, which leads to a random first
        // page. Any search text, sort or category gives false.
        return searchQuery.length() == 0
                && (selectedSort == null || selectedSort.length() == 0)
                && selectedCats.isEmpty();
    }

    private Set<String> getGenderBasedCats() {
        // Returns exactly one category: "Male" when the saved gender equals "Female" exactly
        // (case-sensitive), and "Female" otherwise, including when no gender is set.
        Set<String> result = new LinkedHashSet<>();
        String gender = Prefs.getUserGender(this);
        if ("Female".equals(gender)) {
            result.add("Male");
        } else {
            // Default to Female for Male users or if gender is not set
            result.add("Female");
        }
        return result;
    }

    // Muat satu halaman di background; append = tambahkan ke grid (infinite scroll)
    private void loadPage(final int page, final boolean append) {
        // A load-more made while loading is dropped, not queued. A fresh load replaces a running
        // one, whose result is then ignored. The flag is cleared on the UI thread in both the
        // success and the error path of the latest load.
        if (loading && append) return;
        // Each call gets a new sequence number, and the callbacks compare it with loadSeq.
        // Example: load 4 is running when load 5 starts; when load 4 finishes, its result and its
        // error are both dropped.
        loading = true;
        final int seq = ++loadSeq;
        // Called right away so the loading indicator appears before the thread starts.
        updateUi();
        final String apiBase = Prefs.getCharApi(this);
        // Query, categories and sort are copied on the UI thread before the thread starts, so
        // filter changes made while the request runs do not mix into this request.
        final String query = searchQuery;
        final String cats = joinCats();
        final String sort = selectedSort;

        final boolean defaultMode = isDefaultMode();

        // Acak di halaman pertama. requestPage is the page we will actually fetch.
        final int requestPage;
        if (defaultMode && !append) {
            // Only fresh loads in default mode pick a random page from 1 to 1000. A load-more asks
            // for currentPage + 1, so scrolling continues from the random page onward.
            requestPage = 1 + new Random().nextInt(1000);
        } else {
            requestPage = page;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    List<RemoteApi.RemoteCharacter> items = new ArrayList<>();
                    // The page recorded as currentPage on success. It differs from requestPage
                    // only after the page-1 fallback or the random category page.
                    int donePage = requestPage;

                    if (defaultMode) {
                        // ---- DEFAULT MODE ----
                        items = RemoteApi.fetchCharacters(apiBase, requestPage, null, null, null);
                        // If a random page comes back empty on a fresh load, the code fetches page
                        // 1 again and records it as the done page. This is skipped when page 1
                        // itself was requested, because the same request would just be repeated.
                        if (items.isEmpty() && !append && requestPage != 1) {
                            // Random page came back empty -> fall back to page 1.
                            items = RemoteApi.fetchCharacters(apiBase, 1, null, null, null);
                            donePage = 1;
                        }
                    } else if (query != null && query.length() > 0) {
                        // ---- SEARCH MODE ----
                        // Tiap scroll ganti halaman search yang beda (halaman 1, lalu 2, 3, dst).
                        items = RemoteApi.fetchSearchResults(apiBase, query, page, cats, sort);
                    } else if (sort != null && sort.length() != 0) {
                        // Sort mode uses the requested page number as it is and sends the
                        // categories with it.
                        items = RemoteApi.fetchCharacters(apiBase, page, cats, sort, query);
                    } else {
                        // ---- CATEGORY ONLY MODE: read total results, land on a random page ----
                        RemoteApi.PageResult pr = RemoteApi.fetchCharactersPage(apiBase, 1, cats, null, null);
                        // The Math.max(1, ...) keeps the division below from dividing by zero when
                        // page 1 returns no items.
                        int perPage = Math.max(1, pr.items.size());
                        int totalPages = (int) Math.ceil((double) pr.totalResults / perPage);
                        if (totalPages < 1) totalPages = 1;
                        int target = page;
                        // First category page = random page; further scroll = next pages.
                        if (!append) target = 1 + new Random().nextInt(totalPages);
                        // When the random target is page 1 on a fresh load, the items already
                        // fetched are reused instead of requesting page 1 a second time.
                        items = (target == 1 && !append) ? pr.items
                                : RemoteApi.fetchCharacters(apiBase, target, cats, null, null);
                        donePage = target;
                    }

                    final List<RemoteApi.RemoteCharacter> result = items;
                    final int finalDonePage = donePage;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The result is discarded when a newer loadPage call has started since
                            // this one.
                            if (seq != loadSeq) return;
                            loading = false;
                            // On an empty result, a fresh load clears the grid so the empty
                            // message can show, while a load-more keeps the items already shown.
                            // In both cases currentPage stays unchanged.
                            if (result.isEmpty()) {
                                hasMore = false;
                                if (!append) {
                                    remoteItems.clear();
                                }
                            } else {
                                if (!append) {
                                    remoteItems.clear();
                                }
                                remoteItems.addAll(result);
                                currentPage = finalDonePage;
                                hasMore = true;
                            }
                            adapter.notifyDataSetChanged();
                            // pas ganti query/kategori, grid balik ke atas (posisi 0)
                            if (!append) {
                                // Posted so that the selection and scroll reset run after the grid
                                // has processed the data change.
                                grid.post(new Runnable() {
                                    public void run() {
                                        grid.setSelection(0);
                                        grid.scrollTo(0, 0);
                                    }
                                });
                            }
                            updateUi();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (seq != loadSeq) return;
                            loading = false;
                            updateUi();
                            Toast.makeText(MainActivity.this, Ui.sanitizeError(MainActivity.this,
                                    e.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Example: while loading with 0 items, the initial spinner shows; while loading with items,
     * the bottom pill shows; when idle with 0 items, the empty text shows. At most one of the
     * three is visible at a time.
     */
    private void updateUi() {
        boolean empty = adapter.getCount() == 0;
        if (loadingInitial != null) {
            loadingInitial.setVisibility((loading && empty) ? View.VISIBLE : View.GONE);
        }
        if (loadingMore != null) {
            loadingMore.setVisibility((loading && !empty) ? View.VISIBLE : View.GONE);
        }
        tvEmpty.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Each category is URL-encoded on its own and joined with plain commas. Example: {"AI
     * Assistant", "LGBTQ+"} gives "AI+Assistant,LGBTQ%2B". An empty set gives "".
     */
    private String joinCats() {
        StringBuilder sb = new StringBuilder();
        try {
            boolean first = true;
            for (String c : selectedCats) {
                if (!first) sb.append(",");
                sb.append(URLEncoder.encode(c, "UTF-8"));
                first = false;
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    // ---- Remote interaction ----

    private void openRemoteCharacter(RemoteApi.RemoteCharacter rc) {
        Prefs.applyLocale(this);
        // Bangun objek Character sementara buat ditampilkan di kartu karakter
        Character ch = new Character();
        ch.remoteId = rc.characterId;
        ch.avatarUrl = rc.avatarUrl != null ? rc.avatarUrl : "";
        ch.name = rc.name != null ? rc.name : "";
        ch.tagline = rc.title != null ? rc.title : "";
        ch.numMessages = rc.numMessages;
        ch.rating = rc.rating;

        // Example: tags ["Anime", "Hero"] are joined into "Anime, Hero". Null tags give an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if (rc.tags != null) {
            for (int i = 0; i < rc.tags.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(rc.tags.get(i));
            }
        }
        ch.tags = sb.toString();

        // Pakai hasil terjemahan dari cache kalau ada (biar konsisten antara grid
        // dan kartu karakter).
        String cachedTagline = TitleCache.get(this, rc.characterId);
        if (cachedTagline != null && cachedTagline.length() > 0) {
            ch.taglineId = cachedTagline;
        }

        showCharacterCard(ch, rc);
    }

    /** Buka chat karakter. Kalau sudah ada di database lokal untuk nama user yang
     *  sama -> langsung buka chat-nya. Kalau belum -> ambil detailnya (sambil
     *  menampilkan loading), simpan ke database, baru buka chat. */
    private void startChatWithDetail(final RemoteApi.RemoteCharacter rc) {
        Prefs.applyLocale(this);

        final Character local = db.getByRemoteId(rc.characterId);
        final String userName = Prefs.getUserName(this);

        // Sudah ada di DB dengan nama user yang sama? Buka langsung tanpa loading.
        if (local != null && userName.equals(local.greetUser)) {
            openChat(local.id);
            return;
        }

        final Dialog loadingDialog = Ui.loadingDialog(this, getString(R.string.loading_more));
        loadingDialog.show();

        final String api = Prefs.getCharApi(this);
        new Thread(new Runnable() {
            public void run() {
                RemoteApi.RemoteCharacterDetail detail = null;
                try {
                    // Any failure here, network or parsing, leaves detail null, which the UI
                    // callback treats as no detail.
                    detail = RemoteApi.fetchDetail(RemoteApi.authToken(MainActivity.this),
                            api, rc.characterId, userName);
                    if (detail != null && detail.avatarUrl.length() > 0) {
                        detail.avatarUrl = RemoteApi.resolveUrl(api, detail.avatarUrl);
                    }
                } catch (Exception ignored) {}
                final RemoteApi.RemoteCharacterDetail finalDetail = detail;
                // Simpan greeting LAMA sebelum di-update (untuk mendeteksi pesan pertama di DB)
                final String oldGreeting = local != null ? local.greeting : null;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Gagal ambil detail (mis. jaringan putus): kalau karakter
                        // ini SUDAH ada di DB, tetap bisa dibuka apa adanya dulu
                        if (finalDetail == null && local != null) {
                            loadingDialog.dismiss();
                            openChat(local.id);
                            return;
                        }
                        // When the detail failed and there is no local row, the character is still
                        // built from the list data, with a template greeting and template
                        // personality.
                        Character ch;
                        if (local == null) {
                            // The database insert and update run here on the UI thread, before the
                            // translation step.
                            ch = buildCharacterFromDetail(rc, finalDetail, userName);
                        } else {
                            // Perbarui data lokal dengan yang terbaru dari server.
                            ch = refreshCharacterFromDetail(local, rc, finalDetail, userName);
                            maybeRefreshFirstMessage(ch, oldGreeting);
                        }

                        // Terjemahkan & tunggu hasilnya sebelum buka chat, supaya pesan
                        // pertama langsung tampil dalam bahasa user.
                        final String lang = Prefs.getLang(MainActivity.this);
                        // English skips translation entirely and opens the chat at once; transLang
                        // is not touched on this path.
                        if ("en".equals(lang)) {
                            loadingDialog.dismiss();
                            openChat(ch.id);
                        } else {
                            // Terjemahkan ulang greeting kalau bahasanya berubah
                            // atau greetingId masih kosong (belum pernah diterjemahkan)
                            boolean needTranslate = (!lang.equals(ch.transLang)
                                    || ch.greetingId == null
                                    || ch.greetingId.length() == 0);
                            final boolean doTranslate = needTranslate
                                    && ch.greeting != null && ch.greeting.length() > 0;

                            translateGreeting(ch, lang, doTranslate, new Runnable() {
                                public void run() {
                                    loadingDialog.dismiss();
                                    openChat(ch.id);
                                }
                            }, new Runnable() {
                                public void run() {
                                    loadingDialog.dismiss();
                                    // When translation fails, the chat is not opened; the user
                                    // instead gets a dialog that can retry.
                                    showTranslateRetryDialog(rc);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    // Jalankan terjemahan greeting (kalau perlu), baru callback onDone setelah selesai
    private void translateGreeting(final Character ch, final String lang,
            final boolean doTranslate, final Runnable onDone, final Runnable onFail) {
        // When a translation runs, the DB save and onDone happen only after a successful result. A
        // failure calls onFail and saves nothing, so the old greetingId and transLang stay in the
        // database.
        if (!doTranslate) {
            // Greeting tidak perlu diterjemahkan — langsung simpan
            saveTranslations(ch, onDone);
        } else {
            TranslatorUtil.translateWithStatus(this, ch.greeting, lang, new TranslatorUtil.StatusCallback() {
                public void onResult(String translated, boolean success) {
                    if (!success) {
                        if (onFail != null) onFail.run();
                        return;
                    }
                    ch.greetingId = translated;
                    saveTranslations(ch, onDone);
                }
            });
        }
    }

    // Tampilkan dialog error terjemahan dengan opsi "Coba Lagi"
    private void showTranslateRetryDialog(final RemoteApi.RemoteCharacter rc) {
        try {
            // Retry calls startChatWithDetail again from the start. Exceptions thrown while
            // building or showing the dialog are swallowed.
            Ui.confirmDialog(this,
                    getString(R.string.translate_failed_title),
                    getString(R.string.translate_failed_msg),
                    getString(R.string.retry),
                    new Runnable() { public void run() { startChatWithDetail(rc); }}).show();
        } catch (Exception e) {
            // silent jika dialog error
        }
    }

    // Simpan hasil terjemahan ke DB
    private void saveTranslations(final Character ch, final Runnable onDone) {
        // The current language is recorded even when no translation ran, so the next chat start in
        // the same language does not count it as needing translation as long as greetingId is set.
        ch.transLang = Prefs.getLang(this);

        // Simpan hasil terjemahan ke DB di background
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The write runs off the UI thread. A failed write is ignored and onDone still
                    // runs on the UI thread, so the chat opens anyway.
                    db.updateTranslations(ch.id, ch.taglineId, ch.greetingId, ch.transLang);
                } catch (Exception ignored) {}
                // Panggil callback di main thread
                runOnUiThread(onDone);
            }
        }).start();
    }

    private Character buildCharacterFromDetail(RemoteApi.RemoteCharacter rc,
            RemoteApi.RemoteCharacterDetail det, String userName) {
        Character ch = new Character();
        fillCharacterFromDetail(ch, rc, det);
        ch.greetUser = userName;
        // insertCharacter returns the new row id, which openChat then passes to ChatActivity.
        ch.id = db.insertCharacter(ch);
        return ch;
    }

    private Character refreshCharacterFromDetail(Character ch, RemoteApi.RemoteCharacter rc,
            RemoteApi.RemoteCharacterDetail det, String userName) {
        fillCharacterFromDetail(ch, rc, det);
        ch.greetUser = userName;
        // Updates the existing row in place; ch.id keeps the id the row already had.
        db.updateCharacter(ch);
        return ch;
    }

    private void fillCharacterFromDetail(Character ch, RemoteApi.RemoteCharacter rc,
            RemoteApi.RemoteCharacterDetail det) {
        // The list values form the base. The detail, when present, overrides name and title only
        // if they are non-empty, always overrides numMessages, and supplies the avatar only when
        // the list gave none. Rating always comes from the list.
        ch.remoteId = rc.characterId;
        ch.avatarUrl = rc.avatarUrl;
        ch.name = rc.name;
        ch.tagline = rc.title;
        ch.numMessages = rc.numMessages;
        ch.rating = rc.rating;

        if (det != null) {
            if (det.name.length() > 0) ch.name = det.name;
            if (det.title.length() > 0) ch.tagline = det.title;
            if (ch.avatarUrl.length() == 0 && det.avatarUrl.length() > 0) {
                ch.avatarUrl = RemoteApi.resolveUrl(Prefs.getCharApi(this), det.avatarUrl);
            }
            ch.numMessages = det.numMessages;
            ch.personality = buildPersonalityFromDetail(det);
            // An empty detail greeting is replaced by a template greeting built from the character
            // name.
            ch.greeting = det.greeting.length() > 0 ? det.greeting
                    : ("Halo! Aku " + ch.name + ".");
            StringBuilder tags = new StringBuilder();
            // Tags from the detail are preferred; when the detail has none, the list tags are
            // used.
            List<String> detTags = det.tags.isEmpty() ? rc.tags : det.tags;
            for (int i = 0; i < detTags.size(); i++) {
                if (i > 0) tags.append(", ");
                tags.append(detTags.get(i));
            }
            ch.tags = tags.toString();
        } else {
            ch.personality = buildPersonality(rc);
            ch.greeting = "Halo! Aku " + rc.name + ".";
            StringBuilder tags = new StringBuilder();
            for (int i = 0; i < rc.tags.size(); i++) {
                if (i > 0) tags.append(", ");
                tags.append(rc.tags.get(i));
            }
            ch.tags = tags.toString();
        }
    }

    /** Kalau greeting karakter di server berubah, perbarui pesan pertamanya di DB —
     *  tapi hanya kalau user BELUM pernah kirim pesan DAN pesan pertamanya masih sama
     *  persis dengan greeting LAMA */
    private void maybeRefreshFirstMessage(Character ch, String oldGreeting) {
        // Nothing changes unless an earlier greeting existed and the new one differs from it.
        if (oldGreeting == null || oldGreeting.length() == 0) return;
        if (oldGreeting.equals(ch.greeting)) return;

        // Cek: belum pernah ada pesan dari user?
        List<ChatMessage> msgs = db.getMessages(ch.id);
        // Example: old greeting "Hi", new "Hello", messages [bot "Hi"] with no user message, so
        // the first message becomes "Hello". Any user message, or a first message that differs
        // from "Hi", leaves the history unchanged.
        if (msgs.isEmpty()) return;
        boolean hasUserMsg = false;
        for (ChatMessage m : msgs) if (m.isUser()) { hasUserMsg = true; break; }
        if (hasUserMsg) return;

        // Pesan pertama harus sama persis dengan greeting LAMA
        ChatMessage first = msgs.get(0);
        if (first.content.equals(oldGreeting)) {
            db.updateMessageContent(first.id, ch.greeting);
        }
    }

    private void openChat(long charId) {
        startActivity(new Intent(this, ChatActivity.class).putExtra(EXTRA_CHAR_ID, charId));
    }

    // ---- Pengumuman ----

    /** Cek apakah ada pengumuman aktif dari Supabase, lalu tampilkan */
    private void showAnnouncement() {
        // The fetch runs off the UI thread; when it returns null, no dialog is shown at all.
        new Thread(new Runnable() {
            public void run() {
                final Supabase.Announcement ann = Supabase.getActiveAnnouncement();
                if (ann != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showAnnouncementDialog(ann);
                        }
                    });
                }
            }
        }).start();
    }

    /** Tampilkan dialog pengumuman with title, message, banner image, and donate button */
    private void showAnnouncementDialog(Supabase.Announcement ann) {
        Prefs.applyLocale(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_announce, null);
        final Dialog dialog = Ui.roundedDialog(this, layout);

        TextView tvTitle = (TextView) layout.findViewById(R.id.announce_title);
        TextView tvMessage = (TextView) layout.findViewById(R.id.announce_message);
        ImageView ivBanner = (ImageView) layout.findViewById(R.id.announce_banner);
        View btnDonate = layout.findViewById(R.id.announce_donate);

        // Empty title or message fields keep whatever text the layout already has.
        if (ann.title.length() > 0) tvTitle.setText(ann.title);
        if (ann.message.length() > 0) tvMessage.setText(ann.message);

        // Donate button: visible only if there's a URL and the announcement enables it.
        bindDonate(dialog, btnDonate, ann.showDonate ? ann.donateUrl : "");

        if (ann.imageUrl.length() > 0) {
            ImageLoader.get().load(ann.imageUrl, ivBanner);
        }

        layout.findViewById(R.id.announce_later).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });

        dialog.show();
    }

    /** Wire up the donate button: open the URL with Custom Tabs extras, then
     *  close the dialog. Hidden entirely when donateUrl is empty. */
    private void bindDonate(final Dialog dialog, View btnDonate, final String donateUrl) {
        // Null or empty URL hides the button, so the announcement dialog has no donate action.
        if (donateUrl == null || donateUrl.length() == 0) {
            btnDonate.setVisibility(View.GONE);
            return;
        }
        btnDonate.setVisibility(View.VISIBLE);
        btnDonate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Custom Tabs via raw Intent extras
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(donateUrl));
                    Bundle extras = new Bundle();
                    extras.putBinder("android.support.customtabs.extra.SESSION", null);
                    i.putExtras(extras);
                    i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                            Prefs.attrColor(MainActivity.this, R.attr.colorBackground));
                    startActivity(i);
                } catch (Exception ignored) {}
                // The dialog is closed even when startActivity throws, for example when no app can
                // open the URL.
                dialog.dismiss();
            }
        });
    }

    // ---- Pembaruan ----

    /** Request code saat kembali dari halaman izin Unknown Sources */
    static final int REQ_UNKNOWN_SOURCES = 9001;

    /**
     * Set each time the update dialog is shown from onCreate or onActivityResult, so a later
     * permission result knows which version and URL to install.
     */
    private String mPendingUpdateVersion = null;
    private String mPendingUpdateUrl = null;

    /** Anti buka ganda deep link yang sama dalam waktu singkat */
    private String lastDeepLinkId = null;
    private long lastDeepLinkTime = 0;

    /** Dialog pembaruan wajib: unduh APK (dengan progres) lalu install */
    private void showUpdateDialog(final String newVersion, final String apkUrl) {
        Prefs.applyLocale(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
        final Dialog dialog = Ui.roundedDialog(this, layout);
        // The dialog cannot be cancelled and its "later" button is hidden, so dismissing it only
        // happens on install or through the paths inside it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvMessage = (TextView) layout.findViewById(R.id.update_message);
        tvMessage.setText(getString(R.string.update_message, newVersion));

        final View btnRow = layout.findViewById(R.id.update_buttons);
        final View progressRow = layout.findViewById(R.id.update_progress_row);
        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.update_progress);
        final TextView tvPct = (TextView) layout.findViewById(R.id.update_percent);
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);

        // Tombol "nanti" disembunyikan
        layout.findViewById(R.id.update_later).setVisibility(View.GONE);
        layout.findViewById(R.id.update_now).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Swaps the buttons for the progress row at 0%. onError swaps them back so the
                // user can try again.
                btnRow.setVisibility(View.GONE);
                progressRow.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                tvPct.setText("0%");
                // APK versi ini sudah pernah diunduh? Langsung install
                File f = UpdateManager.apkFile(MainActivity.this, newVersion);
                if (f.exists() && f.length() > 0 && isOwnUpdate(f)) {
                    dialog.dismiss();
                    UpdateManager.installApk(MainActivity.this, f);
                    return;
                }
                UpdateManager.downloadApk(MainActivity.this, apkUrl, newVersion, cancelFlag,
                        new UpdateManager.DownloadCallback() {
                            public void onProgress(int pct) {
                                progress.setProgress(pct);
                                tvPct.setText(pct + "%");
                            }

                            public void onDone(File file) {
                                // A downloaded file that does not pass isOwnUpdate is deleted and
                                // handled like a network error, which puts the buttons back for
                                // another attempt.
                                if (!isOwnUpdate(file)) {
                                    try { file.delete(); } catch (Exception ignored) {}
                                    onError();
                                    return;
                                }
                                dialog.dismiss();
                                UpdateManager.installApk(MainActivity.this, file);
                            }

                            public void onError() {
                                try {
                                    Toast.makeText(MainActivity.this,
                                            R.string.error_network, Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {}
                                progressRow.setVisibility(View.GONE);
                                btnRow.setVisibility(View.VISIBLE);
                            }
                        });
            }
        });
        dialog.show();
    }

    /** APK harus berupa paket aplikasi ini dengan tanda tangan yang sama. */
    private boolean isOwnUpdate(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package name and signatures from the APK file. A null result, a different
            // package name, missing signatures or any exception gives false.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || own.signatures == null
                    || archive.signatures.length == 0) return false;
            // The signatures are compared as sets, so order does not matter, but every signature
            // must match on both sides: an APK with an extra or missing signature is rejected.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Kembalikan id karakter dari intent deep-link (kalau ada), tanpa konsumsi. */
    private String peekDeepLinkId(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        Uri data = intent.getData();
        if (!"pelsaria".equals(data.getScheme())) return null;
        // Ambil id dari segmen path terakhir, atau dari parameter ?id=
        String id = data.getLastPathSegment();
        if (id == null || id.length() == 0) id = data.getQueryParameter("id");
        return (id == null || id.length() == 0) ? null : id;
    }

    /** Ambil id karakter dari intent deep-link, lalu hapus data-nya biar nggak
     *  ke-buka ganda. */
    private String extractDeepLinkId(Intent intent) {
        String id = peekDeepLinkId(intent);
        // Clearing the data marks the link as used, so later handling of the same intent object
        // does not find the id again.
        if (id != null) intent.setData(null);
        return id;
    }

    /** Cek deep link / extra karakter bersama, buka kartu karakternya.
     *  true kalau ada id yang ke-handle. */
    private boolean handleDeepLink(Intent intent) {
        if (intent == null) return false;

        String id = extractDeepLinkId(intent);
        // The extra is only looked at when there is no deep link, and it is removed after reading
        // so it is used once.
        if (id == null && intent.hasExtra(EXTRA_SHARED_CHARACTER)) {
            id = intent.getStringExtra(EXTRA_SHARED_CHARACTER);
            intent.removeExtra(EXTRA_SHARED_CHARACTER);
        }
        if (id == null || id.length() == 0) return false;

        // Cegah dobel handle id yang sama dalam 3 detik
        long now = SystemClock.elapsedRealtime();
        if (id.equals(lastDeepLinkId) && (now - lastDeepLinkTime) < 3000) return true;
        lastDeepLinkId = id;
        lastDeepLinkTime = now;

        openSharedCharacter(id);
        return true;
    }

    /** Bawa otomatis ke karakter yang dibagikan (deep link / dari chat). */
    private void openSharedCharacter(final String characterId) {
        // Tampilkan loading dialog selama data diambil
        final Dialog loadingDialog = Ui.loadingDialog(this, getString(R.string.loading_more));
        loadingDialog.show();

        final String api = Prefs.getCharApi(this);
        // The detail and the avatar lookup both run off the UI thread. Any exception leaves det
        // null and the user gets a network toast.
        new Thread(new Runnable() {
            public void run() {
                RemoteApi.RemoteCharacterDetail det = null;
                String listAvatar = null;
                try {
                    det = RemoteApi.fetchDetail(RemoteApi.authToken(MainActivity.this),
                            api, characterId, Prefs.getUserName(MainActivity.this));
                    // Ambil avatar versi daftar karakter: cari karakter ini di hasil
                    // search berdasarkan namanya.
                    if (det != null && det.name.length() > 0) {
                        // Only page 1 of a search by the character's name is checked. If the id is
                        // not found there, the avatar from the detail is used instead.
                        List<RemoteApi.RemoteCharacter> sr =
                                RemoteApi.fetchSearchResults(api, det.name, 1, null, null);
                        for (RemoteApi.RemoteCharacter it : sr) {
                            if (characterId.equals(it.characterId)
                                    && it.avatarUrl != null && it.avatarUrl.length() > 0) {
                                listAvatar = it.avatarUrl;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                final RemoteApi.RemoteCharacterDetail finalDet = det;
                final String finalAvatar = listAvatar != null ? listAvatar
                        : (det != null ? det.avatarUrl : "");
                runOnUiThread(new Runnable() {
                    public void run() {
                        try { loadingDialog.dismiss(); } catch (Exception ignored) {}

                        if (finalDet == null) {
                            try { Toast.makeText(MainActivity.this,
                                    R.string.error_network, Toast.LENGTH_SHORT).show(); }
                            catch (Exception ignored) {}
                            return;
                        }
                        // Tampilkan kartu karakter yang SAMA dengan klik karakter biasa
                        RemoteApi.RemoteCharacter rc = new RemoteApi.RemoteCharacter();
                        rc.characterId = characterId;
                        rc.name = finalDet.name;
                        rc.title = finalDet.title;
                        rc.avatarUrl = finalAvatar;
                        rc.tags = finalDet.tags;
                        rc.numMessages = finalDet.numMessages;
                        openRemoteCharacter(rc);
                    }
                });
            }
        }).start();
    }

    /** Tangani deep link yang datang saat Activity ini sudah berjalan. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the update fallback in onActivityResult,
        // see the new intent. Here only the deep link is handled; no announcement is shown.
        setIntent(intent);
        handleDeepLink(intent);
    }

    private void showCharacterCard(Character ch, RemoteApi.RemoteCharacter rc) {
        CharacterCardHelper.show(this, ch, rc, false,
                new CharacterCardHelper.CardActions() {
                    public void onShare(Character ch, RemoteApi.RemoteCharacter rc) {
                        CharacterCardHelper.shareCharacter(MainActivity.this, ch, rc);
                    }
                    public void onStartChat(RemoteApi.RemoteCharacter rc) {
                        // Belum login? Arahkan dulu ke halaman login — bukan buka chat.
                        if (!Supabase.isLoggedIn(MainActivity.this)) {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        } else {
                            startChatWithDetail(rc);
                        }
                    }
                });
    }

    // ---- Format angka & template personality ----

    private String formatCompact(long n) {
        boolean id = Prefs.isIndonesian(this);
        if (n >= 1000000) {
            return getString(R.string.num_compact_m,
                    trimOne(String.format(Locale.US, "%.1f", n / 1_000_000.0), id));
        }
        if (n >= 1000) {
            return getString(R.string.num_compact_k,
                    trimOne(String.format(Locale.US, "%.1f", n / 1000.0), id));
        }
        return String.valueOf(n);
    }

    /** Buang ".0" di akhir ("1.0" -> "1"); pakai koma desimal kalau Indonesia. */
    private String trimOne(String s, boolean id) {
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return id ? s.replace('.', ',') : s;
    }

    /** Buat personality prompt dari data detail API: nama, title, tag, dan greeting. */
    private String buildPersonalityFromDetail(RemoteApi.RemoteCharacterDetail det) {
        // Builds the personality prompt in this order: name, optional title, optional tag list,
        // optional quoted greeting as a style sample, and finally the stay-in-role instruction.
        StringBuilder p = new StringBuilder();
        p.append("Kamu adalah ").append(det.name).append(", seorang karakter roleplay.");
        if (det.title.length() > 0) {
            p.append(" Deskripsi karakter: ").append(det.title);
        }
        if (det.tags.isEmpty() == false) {
            p.append(" Tag: ");
            for (int i = 0; i < det.tags.size(); i++) {
                if (i > 0) p.append(", ");
                p.append(det.tags.get(i));
            }
            p.append(".");
        }
        if (det.greeting.length() > 0) {
            p.append(" Berikut pesan pembuka karakter ini, tiru gaya bahasa,")
             .append(" sudut pandang, dan kepribadiannya: \"")
             .append(det.greeting).append("\"");
        }
        p.append(" Berperanlah sepenuhnya sebagai ").append(det.name)
         .append(" dengan kepribadian yang konsisten.")
         .append(" Jangan pernah mengaku sebagai AI atau keluar dari peran.");
        return p.toString();
    }

    private String buildPersonality(RemoteApi.RemoteCharacter rc) {
        // Same shape as buildPersonalityFromDetail but without a greeting sample, with an extra
        // instruction on the reply language. rc.tags must not be null here.
        StringBuilder p = new StringBuilder();
        p.append("Kamu adalah ").append(rc.name).append(", seorang karakter roleplay.");
        if (rc.title != null && rc.title.length() > 0) {
            p.append(" Deskripsi karakter: ").append(rc.title);
        }
        if (rc.tags.isEmpty() == false) {
            p.append(" Tag: ");
            for (int i = 0; i < rc.tags.size(); i++) {
                if (i > 0) p.append(", ");
                p.append(rc.tags.get(i));
            }
            p.append(".");
        }
        p.append(" Berperanlah sepenuhnya sebagai ").append(rc.name)
         .append(" dengan kepribadian yang konsisten dengan deskripsi tersebut.")
         .append(" Jawab dalam Bahasa Indonesia yang natural dan ekspresif,")
         .append(" kecuali karakter menuntut bahasa lain.")
         .append(" Jangan pernah mengaku sebagai AI atau keluar dari peran.");
        return p.toString();
    }

    // ---- Filter dialog ----

    private int dp(int v) {
        // Converts dp to pixels with rounding. Example: at density 2.75, dp(16) = 44 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Sort chips write selectedSort directly, while categories are edited on a copy. Only Apply
     * saves both to Prefs and reloads page 1; closing the dialog puts back the saved sort.
     */
    private void showFilterDialog() {
        Prefs.applyLocale(this);
        View container = LayoutInflater.from(this).inflate(R.layout.dialog_filter, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(container).create();
        // The window background is made transparent so only the inflated layout's own background
        // is drawn.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Restores the saved sort on any close. Apply saves the sort before dismissing, so on
            // that path the value read back equals the one just applied.
            public void onDismiss(DialogInterface d) { selectedSort = Prefs.getSort(MainActivity.this); }
        });

        FlowLayout flowSort = (FlowLayout) container.findViewById(R.id.flow_sort);
        refreshSortChips(flowSort);

        final FlowLayout flowCats = (FlowLayout) container.findViewById(R.id.flow_cats);
        // Categories are edited on this copy, so toggling chips does not touch selectedCats until
        // Apply.
        final Set<String> tmpCats = new LinkedHashSet<>(selectedCats);

        // Auto-select gender-based category on first load (only if no filter was ever set)
        if (tmpCats.isEmpty() && !Prefs.isAutoFilterDone(this)
                && Supabase.isLoggedIn(this)) {
            tmpCats.addAll(getGenderBasedCats());
        }

        final TextView tvCatCount = (TextView) container.findViewById(R.id.tv_cat_count);
        refreshCatChips(flowCats, tmpCats, tvCatCount);

        container.findViewById(R.id.btn_reset_filter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset clears both the sort and the category copy on screen only. Without Apply,
                // the dismiss listener restores the saved sort and selectedCats stays unchanged.
                selectedSort = "";
                tmpCats.clear();
                refreshSortChips(flowSort);
                refreshCatChips(flowCats, tmpCats, tvCatCount);
            }
        });

        container.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Order of Apply: copy the categories, set the auto-filter flag, save sort and
                // categories, dismiss (the listener reads back the same sort), update the dot,
                // then reload page 1.
                selectedCats.clear();
                selectedCats.addAll(tmpCats);
                // Mark auto-filter done since user explicitly applied a choice
                Prefs.setAutoFilterDone(MainActivity.this, true);
                Prefs.setSort(MainActivity.this, selectedSort);
                Prefs.setCats(MainActivity.this, new ArrayList<>(selectedCats));
                dialog.dismiss();
                updateFilterDot();
                loadPage(1);
            }
        });

        dialog.show();
    }

    private void updateFilterDot() {
        // The dot shows when either a sort or at least one category is active.
        boolean active = selectedSort.length() > 0 || !selectedCats.isEmpty();
        filterDot.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void refreshSortChips(FlowLayout flow) {
        // The chips are rebuilt on every tap. Tapping the selected chip clears the sort to "", and
        // tapping another replaces it, so at most one sort is active.
        flow.removeAllViews();
        for (int i = 0; i < SORT_LABELS.length; i++) {
            final String label = SORT_LABELS[i];
            final String value = SORT_VALUES[i];
            TextView chip = makeChip(label, value.equals(selectedSort));
            final FlowLayout f = flow;
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedSort = selectedSort.equals(value) ? "" : value;
                    refreshSortChips(f);
                }
            });
            flow.addView(chip);
        }
    }

    private void refreshCatChips(FlowLayout flow, final Set<String> set, final TextView tvCount) {
        flow.removeAllViews();
        for (int i = 0; i < CATEGORIES.length; i++) {
            final String cat = CATEGORIES[i];
            TextView chip = makeChip(cat, set.contains(cat));
            final FlowLayout f = flow;
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removing a category always works. Adding one is ignored once the set already
                    // holds MAX_CATS, and the chips are not redrawn in that case.
                    if (set.contains(cat)) set.remove(cat);
                    else {
                        if (set.size() >= MAX_CATS) return;
                        set.add(cat);
                    }
                    refreshCatChips(f, set, tvCount);
                }
            });
            flow.addView(chip);
        }
        // Shows the selection count, for example "3 / 5 dipilih".
        tvCount.setText(set.size() + " / " + MAX_CATS + " dipilih");
    }

    private void updateThemeIcon(ImageButton btn) {
        if (btn == null) return;
        // The icon shows the mode a tap would switch to: a sun in dark mode, a moon in light mode.
        btn.setImageResource(Prefs.isDark(this) ? R.drawable.ic_sun : R.drawable.ic_moon);
    }

    // ---- Gradient teks judul aplikasi (Pink→Ungu→Biru) ----

    private void applyTitleGradient() {
        final TextView tvTitle = (TextView) findViewById(R.id.tv_app_title);
        if (tvTitle == null) return;

        // Pasang font dari assets/fonts. Kalau gagal dimuat, font bawaan tetap dipakai.
        try {
            // A font that fails to load keeps the default typeface, and the gradient below is
            // still applied.
            Typeface tf = Typeface.createFromAsset(
                    getAssets(), "fonts/matcha_style.ttf");
            tvTitle.setTypeface(tf);
        } catch (Exception ignored) {}

        // Lebar TextView baru tersedia setelah layout, jadi shader dipasang lewat post()
        tvTitle.post(new Runnable() {
            @Override public void run() {
                int w = tvTitle.getWidth();
                // Before layout the width is 0, which would make an empty gradient, so the shader
                // is skipped in that case.
                if (w <= 0) return;
                // The horizontal gradient spans the full text width, and CLAMP fills anything
                // beyond the ends with the edge colors.
                LinearGradient shader = new LinearGradient(
                        0, 0, w, 0,
                        new int[]{ 0xFFE879F9, 0xFFA855F7, 0xFF3B82F6 },
                        null,
                        Shader.TileMode.CLAMP);
                tvTitle.getPaint().setShader(shader);
                tvTitle.invalidate();
            }
        });
    }

    /** Dipanggil setelah setTheme() di MainActivity — refresh semua warna UI */
    private void refreshTheme() {

        // Reinit bubble background with new theme colors
        View bubbleBg = findViewById(R.id.bubble_bg);
        if (bubbleBg instanceof BubbleBackgroundView) {
            ((BubbleBackgroundView) bubbleBg).refreshColors();
        }

        // Re-read after setTheme, so the attrColor lookups below resolve against the theme that
        // was just selected.
        Prefs.applyTheme(this);
        // ---- Ambil semua warna dinamis dari Theme (attrs.xml) ----

        // Status bar & nav bar dinamis (bukan hitam hardcode)
        try {
            int cBg = Prefs.attrColor(this, R.attr.colorBackground);
            getWindow().setStatusBarColor(cBg);
            getWindow().setNavigationBarColor(cBg);
        } catch (Exception ignored) {}

        // Root background
        View root = findViewById(R.id.root_main);
        if (root != null) root.setBackgroundColor(Prefs.attrColor(this, R.attr.colorBackground));

        // Judul app dengan gradient teks
        applyTitleGradient();

        // Tagline
        TextView tvTagline = (TextView) findViewById(R.id.tv_tagline);
        if (tvTagline != null) tvTagline.setTextColor(Prefs.attrColor(this, R.attr.colorTextSecondary));

        // Header buttons pakai warna dinamis
        int headerIcon = Prefs.attrColor(this, R.attr.colorHeaderButtonIcon);

        // Tombol tema
        ImageButton btnTheme = (ImageButton) findViewById(R.id.btn_theme);
        if (btnTheme != null) {
            updateThemeIcon(btnTheme);
            // Drawables are loaded again with getTheme() so theme attributes inside them resolve
            // to the new mode's colors.
            btnTheme.setBackground(getResources().getDrawable(R.drawable.btn_circle_solid, getTheme()));
            btnTheme.setImageTintList(ColorStateList.valueOf(headerIcon));
        }
        // Tombol bahasa
        View btnLang = findViewById(R.id.btn_lang);
        if (btnLang instanceof ImageButton) {
            ((ImageButton) btnLang).setBackground(getResources().getDrawable(R.drawable.btn_circle_solid, getTheme()));
            ((ImageButton) btnLang).setImageTintList(ColorStateList.valueOf(headerIcon));
        }

        // Search container background
        View searchContainer = findViewById(R.id.search_container);
        if (searchContainer != null) {
            try {
                Drawable bg = getResources().getDrawable(R.drawable.search_bg, getTheme());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) searchContainer.setBackground(bg);
                else searchContainer.setBackgroundDrawable(bg);
            } catch (Exception ignored) {}
        }

        // Search icon
        View ivIcon = findViewById(R.id.iv_search_icon);
        if (ivIcon instanceof ImageView) {
            ((ImageView) ivIcon).setColorFilter(Prefs.attrColor(this, R.attr.colorSearchIcon), PorterDuff.Mode.SRC_IN);
        }

        // Search EditText warna
        EditText etSearch = (EditText) findViewById(R.id.et_search);
        if (etSearch != null) {
            etSearch.setTextColor(Prefs.attrColor(this, R.attr.colorSearchText));
            etSearch.setHintTextColor(Prefs.attrColor(this, R.attr.colorSearchHint));
        }

        // Loading pills (pakai warna dinamis via tint, bukan filter hitam/putih)
        View loadingMore = findViewById(R.id.loading_more);
        if (loadingMore != null) {
            try {
                Drawable pill = getResources().getDrawable(R.drawable.pill_bg, getTheme());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadingMore.setBackground(pill);
                else loadingMore.setBackgroundDrawable(pill);
                // Only the direct children of the pill are tinted; the cast to ViewGroup throws if
                // the view is not a ViewGroup, and the catch block ignores that.
                for (int i = 0; i < ((ViewGroup) loadingMore).getChildCount(); i++) {
                    View c = ((ViewGroup) loadingMore).getChildAt(i);
                    if (c instanceof ProgressBar) {
                        ((ProgressBar) c).setIndeterminateTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorTextSecondary)));
                    } else if (c instanceof TextView) {
                        ((TextView) c).setTextColor(Prefs.attrColor(this, R.attr.colorTextSecondary));
                    }
                }
            } catch (Exception ignored) {}
        }

        // Loading initial (grid)
        View loadingInitial = findViewById(R.id.loading_initial);
        if (loadingInitial != null) {
            try {
                for (int i = 0; i < ((ViewGroup) loadingInitial).getChildCount(); i++) {
                    View c = ((ViewGroup) loadingInitial).getChildAt(i);
                    if (c instanceof ProgressBar) {
                        ((ProgressBar) c).setIndeterminateTintList(ColorStateList.valueOf(Prefs.attrColor(this, R.attr.colorTextSecondary)));
                    } else if (c instanceof TextView) {
                        ((TextView) c).setTextColor(Prefs.attrColor(this, R.attr.colorTextSecondary));
                    }
                }
            } catch (Exception ignored) {}
        }

        // Forces every visible grid cell to rebind, so the cells pick up the new theme colors.
        if (adapter != null) adapter.notifyDataSetChanged();

        // ---- Bottom nav theming ----
        refreshBottomNavTheme();
    }

    private void refreshBottomNavTheme() {
        View pill = findViewById(R.id.bottom_nav_pill);
        // Forces full opacity on the nav background color. Example: 0x80112233 becomes 0xFF112233.
        if (pill != null) pill.setBackgroundTintList(ColorStateList.valueOf(0xFF000000 | (Prefs.attrColor(this, R.attr.colorBottomNavBg) & 0x00FFFFFF)));
        int active = Prefs.attrColor(this, R.attr.colorBottomNavActive);
        int inactive = Prefs.attrColor(this, R.attr.colorBottomNavInactive);

        // Warna ripple klik: pakai colorBottomRipple
        updateNavTab(R.id.nav_home, active);
        updateNavTab(R.id.nav_history, inactive);
        updateNavTab(R.id.nav_profile, inactive);
    }

    private void updateNavTab(int viewId, int color) {
        View v = findViewById(viewId);
        if (v instanceof LinearLayout) {
            LinearLayout tab = (LinearLayout) v;
            // Update ripple color dinamis
            try {
                // The ripple is recolored only when the tab is a LinearLayout with a
                // RippleDrawable background; other backgrounds are left as they are.
                Drawable bg = tab.getBackground();
                if (bg instanceof RippleDrawable) {
                    int rippleColor = Prefs.attrColor(this, R.attr.colorBottomRipple);
                    ((RippleDrawable) bg).setColor(ColorStateList.valueOf(rippleColor));
                }
            } catch (Exception ignored) {}
        }
        // The color argument is used only for inactive tabs; home is styled through
        // styleTabActive, which takes no color.
        if (viewId == R.id.nav_home) {
            BottomNavHelper.styleTabActive(this, viewId);
        } else {
            BottomNavHelper.styleTabInactive(this, viewId, color);
        }
    }

    private TextView makeChip(String label, boolean selected) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(13);
        t.setPadding(dp(16), dp(9), dp(16), dp(9));
        // A selected chip gets the selected drawable and white text; an unselected one gets the
        // theme's secondary text color.
        t.setBackgroundResource(selected ? R.drawable.chip_selected : R.drawable.chip_unselected);
        t.setTextColor(selected ? 0xFFFFFFFF : Prefs.attrColor(this, R.attr.colorTextSecondary));
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        t.setLayoutParams(lp);
        return t;
    }

    // ---- Grid Adapter ----

    private class RemoteGridAdapter extends BaseAdapter {
        LayoutInflater inf = LayoutInflater.from(MainActivity.this);

        @Override public int getCount() { return remoteItems.size(); }
        @Override public Object getItem(int position) { return remoteItems.get(position); }
        /**
         * The id is just the position, since items have no stable numeric id and the list is
         * replaced on every fresh load.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are recycled, so every field below is reset on each bind instead of relying on
            // the inflated state.
            if (view == null) view = inf.inflate(R.layout.item_character_grid, parent, false);
            RemoteApi.RemoteCharacter rc = remoteItems.get(position);

            final ImageView avatar = (ImageView) view.findViewById(R.id.g_avatar);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.g_progress);
            final TextView tvBroken = (TextView) view.findViewById(R.id.g_broken);

            // Shows the spinner and hides the broken label until the loader reports success or
            // failure for this bind.
            progress.setVisibility(View.VISIBLE);
            tvBroken.setVisibility(View.GONE);

            String resolved = RemoteApi.resolveUrl(Prefs.getCharApi(MainActivity.this), rc.avatarUrl);
            ImageLoader.get().load(resolved, avatar, new ImageLoader.LoadListener() {
                public void onComplete(boolean success) {
                    progress.setVisibility(View.GONE);
                    tvBroken.setVisibility(success ? View.GONE : View.VISIBLE);
                }
            });

            ((TextView) view.findViewById(R.id.g_name)).setText(rc.name);

            // Baca cache dulu sebelum nentuin teks apa yang ditampilkan di
            // awal, biar card langsung benar tanpa kedip dari teks asli ke hasil
            // terjemahan di render pertama
            final TextView tvTitle = (TextView) view.findViewById(R.id.g_title);
            final String characterId = rc.characterId;
            String lang = Prefs.getLang(MainActivity.this);
            // English never reads the cache. In other languages a cached translation is shown at
            // once, with no flash of the original text.
            String cached = "en".equals(lang) ? null : TitleCache.get(MainActivity.this, characterId);
            if (cached != null && cached.length() > 0) {
                tvTitle.setText(cached);
                tvTitle.setTag(null);
            } else {
                tvTitle.setText(rc.title == null ? "" : rc.title);
                // Clearing the tag first stops a callback still pending for the character
                // previously shown in this recycled view from overwriting the title.
                tvTitle.setTag(null);
                // Terjemahkan teks asli ke bahasa user, lalu simpan di cache
                if (!"en".equals(lang) && rc.title != null && rc.title.length() > 0) {
                    // The tag marks which character this view expects a translation for. The cache
                    // is always filled, but the text changes only if the tag still matches when
                    // the callback runs.
                    tvTitle.setTag(characterId);
                    TranslatorUtil.translateAuto(MainActivity.this, rc.title, new TranslatorUtil.Callback() {
                        public void onResult(String translated) {
                            TitleCache.put(MainActivity.this, characterId, translated);
                            // View ini mungkin udah dipakai ulang buat karakter lain
                            // (scroll cepet) — cek tag pastiin nggak salah timpa
                            if (characterId.equals(tvTitle.getTag())) {
                                tvTitle.setText(translated);
                                tvTitle.setTag(null);
                            }
                        }
                    });
                }
            }

            ((TextView) view.findViewById(R.id.g_messages)).setText("💬 "
                    + RemoteApi.formatCount(rc.numMessages));
            ((TextView) view.findViewById(R.id.g_creator)).setText(
                    rc.creator.length() > 0 ? "@" + rc.creator : "");
            return view;
        }
    }
}
