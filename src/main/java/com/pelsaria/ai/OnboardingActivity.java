/*
 * Shows a fixed three-slide introduction and then hands off to MainActivity. onCreate inflates one
 * page view and one indicator dot per slide into the parallel pages and dots arrays, with only the
 * first page visible. Swipes on the page container and taps on the button both go through
 * showPage, which slides the pages and then refreshes the dots and button label from the shared
 * page index. Leaving, either from the last slide's button or with back, marks onboarding done in
 * Prefs and forwards selected intent extras to MainActivity before this activity finishes.
 */
package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Onboarding 3 slide dengan gambar + teks.
 * Swipe kiri/kanan untuk navigasi. Tombol Lanjut / Mulai di bawah.
 */
public class OnboardingActivity extends Activity {

    /**
     * Sizes the pages and dots arrays and bounds showPage; the three resource arrays in onCreate
     * need at least this many entries.
     */
    private static final int PAGE_COUNT = 3;
    /**
     * Zero-based index of the visible slide; dots and button label are always derived from it.
     */
    private int page = 0;
    private FrameLayout pageContainer;
    private LinearLayout dotRow;
    private TextView btnNext;
    private View[] pages = new View[PAGE_COUNT];
    private View[] dots = new View[PAGE_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        // Status bar transparan + tema dinamis
        Prefs.applyTheme(this);
        // Prefs.applyTheme has already applied locale and style before this call, as setTheme must
        // precede creation of the window's views.
        super.onCreate(savedInstanceState);
        // Re-applied after super.onCreate and before setContentView so the inflated layout reads
        // strings in the saved language.
        Prefs.applyLocale(OnboardingActivity.this);

        // On API 21 and up the window draws its own transparent bars and lays content out
        // underneath them, so the layout must leave room for the bars itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_onboarding);

        pageContainer = findViewById(R.id.onboard_pages);
        dotRow = findViewById(R.id.onboard_dots);
        btnNext = findViewById(R.id.onboard_next);

        // Data 3 slide
        int[] images = {R.drawable.onboard_1, R.drawable.onboard_2, R.drawable.onboard_3};
        // titles and descs are index-aligned with images: slide i uses entry i of each.
        int[] titles = {R.string.onboard_title_1, R.string.onboard_title_2, R.string.onboard_title_3};
        int[] descs  = {R.string.onboard_desc_1, R.string.onboard_desc_2, R.string.onboard_desc_3};

        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < PAGE_COUNT; i++) {
            // The container is passed so the page gets proper layout params, but attachToRoot is
            // false because it is added explicitly below.
            View v = inf.inflate(R.layout.item_onboard_page,
                    pageContainer, false);
            ((ImageView) v.findViewById(R.id.onboard_image)).setImageResource(images[i]);
            ((TextView) v.findViewById(R.id.onboard_title)).setText(titles[i]);
            ((TextView) v.findViewById(R.id.onboard_desc)).setText(descs[i]);
            // Only slide 0 starts visible; the rest stay GONE until showPage brings them in.
            v.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            pageContainer.addView(v);
            pages[i] = v;

            // Dot indicator
            View dot = new View(this);
            // Converts 8dp to pixels, e.g. density 2.0 gives a 16 px square with 8 px margins on
            // each side.
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins((int)(4*getResources().getDisplayMetrics().density), 0, 
                          (int)(4*getResources().getDisplayMetrics().density), 0);
            dot.setLayoutParams(lp);
            // Every dot starts inactive; updateDots at the end of onCreate marks the current one.
            dot.setBackgroundResource(R.drawable.dot_inactive);
            dotRow.addView(dot);
            dots[i] = dot;
        }

        // Swipe detector
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Taking the down event keeps the rest of the gesture coming to this view.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                    float velocityX, float velocityY) {
                // Measured from the down event to the up event: a negative diffX means the finger
                // moved left, which advances. The 120 threshold is in raw pixels, so a 200 px left
                // drag with 40 px vertical drift goes forward while a 100 px drag is ignored.
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 120) {
                    if (diffX < 0) nextPage();
                    else prevPage();
                    return true;
                }
                return false;
            }
        });
        pageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets the container keep receiving the gesture,
                // since onDown always reports it handled.
                return gd.onTouchEvent(event);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last slide the button finishes onboarding instead of trying to advance.
                if (page == PAGE_COUNT - 1) {
                    finishOnboarding();
                } else {
                    nextPage();
                }
            }
        });

        // Sets the initial wide dot and button label for slide 0.
        updateDots();
        updateButtons();
    }

    /**
     * No bounds check here; showPage ignores indices outside 0..PAGE_COUNT-1, so swiping past
     * either end does nothing.
     */
    private void nextPage() {
        showPage(page + 1);
    }

    private void prevPage() {
        showPage(page - 1);
    }

    private void showPage(int idx) {
        // Rejects out-of-range or unchanged targets, e.g. prevPage on slide 0 asks for -1 and
        // returns here.
        if (idx < 0 || idx >= PAGE_COUNT || idx == page) return;

        boolean forward = idx > page;
        View out = pages[page];
        View in = pages[idx];

        // Width is 0 before the first layout pass, so the display width is used to still slide a
        // full screen.
        int screenW = pageContainer.getWidth();
        if (screenW == 0) screenW = getResources().getDisplayMetrics().widthPixels;

        // Animasi slide
        page = idx;
        // page already points at the target here, so dots and label update at once while the 300
        // ms animation runs; out was captured before the switch.
        in.setVisibility(View.VISIBLE);
        // Forward moves bring the new page in from the right edge, backward moves from the left.
        in.setTranslationX(forward ? screenW : -screenW);
        in.animate().translationX(0).setDuration(300).start();
        // The outgoing page slides the opposite way, then is hidden and reset to zero offset so it
        // appears in place if shown again.
        out.animate().translationX(forward ? -screenW : screenW).setDuration(300)
           .withEndAction(new Runnable() {
                @Override public void run() {
                    out.setVisibility(View.GONE);
                    out.setTranslationX(0);
                }
           }).start();

        updateDots();
        updateButtons();
    }

    /**
     * The active dot is widened to 24dp and the others kept at 8dp; only width changes, so the
     * active one becomes a pill.
     */
    private void updateDots() {
        for (int i = 0; i < PAGE_COUNT; i++) {
            dots[i].setBackgroundResource(i == page ? R.drawable.dot_active : R.drawable.dot_inactive);
            ViewGroup.LayoutParams lpd = dots[i].getLayoutParams();
            int size = (int) ((i == page ? 24 : 8) * getResources().getDisplayMetrics().density);
            lpd.width = size;
            dots[i].setLayoutParams(lpd);
        }
    }

    private void updateButtons() {
        // The last slide shows the start label, the others show next.
        btnNext.setText(page == PAGE_COUNT - 1 ? R.string.onboard_start : R.string.onboard_next);
    }

    private void finishOnboarding() {
        // The done flag is saved before MainActivity is started.
        Prefs.setOnboardingDone(this, true);
        Intent i = new Intent(this, MainActivity.class);
        // Pass update data jika ada
        String uv = getIntent().getStringExtra("extra_update_version");
        String uu = getIntent().getStringExtra("extra_update_url");
        // Update extras are forwarded only as a pair; if either is missing neither is passed.
        if (uv != null && uu != null) {
            i.putExtra("extra_update_version", uv);
            i.putExtra("extra_update_url", uu);
        }
        // Pass shared character ID
        String sharedId = getIntent().getStringExtra("shared_character_id");
        // An empty shared character ID is treated as absent and not forwarded.
        if (sharedId != null && sharedId.length() > 0) {
            i.putExtra("shared_character_id", sharedId);
        }
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes onboarding from the back stack so back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Back does not step to the previous slide; it leaves onboarding exactly as the final button
     * does.
     */
    @Override
    public void onBackPressed() {
        // Back = skip onboarding, masuk ke app
        finishOnboarding();
    }
}
