package com.pelsaria.ai;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Layar pembuka (launcher): isi data awal, lalu ke onboarding atau ke beranda. */
public class SplashActivity extends Activity {

    private static final String[] PASSED_EXTRAS = {
        MainActivity.EXTRA_SHARED_CHARACTER,
        MainActivity.EXTRA_UPDATE_VERSION,
        MainActivity.EXTRA_UPDATE_URL
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui.crustacean");
        Prefs.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Karakter bawaan masuk ke database yang masih kosong; bahasa app disamakan dengan sistem.
        SeedData.seedIfEmpty(this);
        Prefs.syncSystemLocales(this);

        // Onboarding dulu sampai selesai; sesudahnya langsung ke beranda.
        Intent next = new Intent(this, Prefs.isOnboardingDone(this)
                ? MainActivity.class : OnboardingActivity.class);
        // Karakter bersama (deep link) dan info pembaruan diteruskan apa adanya.
        for (int i = 0; i < PASSED_EXTRAS.length; i++) {
            String v = getIntent().getStringExtra(PASSED_EXTRAS[i]);
            if (v != null) next.putExtra(PASSED_EXTRAS[i], v);
        }
        startActivity(next);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
