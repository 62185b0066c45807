package com.pelsaria.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsaria.ai.stub.FileStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 15 and 16: the update dialog, download, check and install through ApkFileProvider. */
public class UpdateTest extends AppTestBase {
    private static final String VER = "2.0";
    private final byte[] apk = "PK\u0003\u0004 update archive".getBytes(StandardCharsets.UTF_8);

    @Before
    public void onboarded() {
        Prefs.setOnboardingDone(ctx, true);
    }

    private MainActivity homeWithUpdate(String url) {
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_UPDATE_VERSION, VER)
                .putExtra(MainActivity.EXTRA_UPDATE_URL, url);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** What the platform would read from a real archive: this app's package, signed like the installed app. */
    private void arrangeOwnArchive() throws Exception {
        PackageManager pm = ctx.getPackageManager();
        Signature sig = new Signature("0123abcd");
        PackageInfo own = pm.getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);
        own.signatures = new Signature[] {sig};
        shadowOf(pm).installPackage(own);
        PackageInfo archive = new PackageInfo();
        archive.packageName = ctx.getPackageName();
        archive.signatures = new Signature[] {sig};
        shadowOf(pm).setPackageArchiveInfo(UpdateManager.apkFile(ctx, VER).getPath(), archive);
    }

    /** Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK. */
    private static byte[] read(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    @Test
    public void updateDownloadsChecksAndInstallsThroughProvider() throws Exception {
        FileStore.put("app-2.0.apk", apk);
        arrangeOwnArchive();
        MainActivity main = homeWithUpdate(server.base() + "/files/app-2.0.apk");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.update_message)).getText().toString().contains(VER));
        d.findViewById(R.id.update_now).performClick();

        // Installs from this app are not allowed yet: the settings screen comes first.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertFalse(d.isShowing());
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.update_progress)).getProgress());
        ShadowActivity.IntentForResult perm = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.intent.getAction());
        assertEquals(MainActivity.REQ_UNKNOWN_SOURCES, perm.requestCode);

        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(perm.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateManager.AUTHORITY, install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, read(ctx.getContentResolver().openInputStream(install.getData())));
    }

    @Test
    public void apkProviderServesBareApkNamesOnly() throws Exception {
        File f = UpdateManager.apkFile(ctx, "3.1");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(apk); }
        try (FileOutputStream out = new FileOutputStream(new File(f.getParentFile(), "notes.txt"))) { out.write(apk); }
        ContentResolver cr = ctx.getContentResolver();
        Uri base = Uri.parse("content://" + UpdateManager.AUTHORITY + "/");
        assertArrayEquals(apk, read(cr.openInputStream(Uri.withAppendedPath(base, f.getName()))));
        for (String bad : new String[] {"notes.txt", "..%2F" + f.getName(), "missing.apk"}) {
            try {
                cr.openInputStream(Uri.withAppendedPath(base, bad));
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void failedCheckOrDownloadBringsTheButtonsBack() {
        FileStore.put("foreign.apk", apk); // no package of this app inside
        for (String name : new String[] {"foreign.apk", "missing.apk"}) {
            ShadowToast.reset();
            homeWithUpdate(server.base() + "/files/" + name);
            final Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.update_now).performClick();
            assertEquals(View.GONE, d.findViewById(R.id.update_buttons).getVisibility());
            waitFor(() -> d.findViewById(R.id.update_buttons).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, d.findViewById(R.id.update_progress_row).getVisibility());
            assertTrue(d.isShowing());
            assertFalse(UpdateManager.apkFile(ctx, VER).exists());
            assertEquals(ctx.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        }
    }
}
