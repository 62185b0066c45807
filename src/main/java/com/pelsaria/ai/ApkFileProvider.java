/*
 * Serves files from the app's external "updates" directory as read-only descriptors, using the
 * URI's last path segment as the file name. The other provider operations do nothing, and getType
 * reports the APK MIME type for any URI.
 */
package com.pelsaria.ai;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * ApkFileProvider — Serves APK files from the app-specific external
 * "updates" directory (getExternalFilesDir/updates/).
 *
 * Only plain "*.apk" file names are accepted; names containing path
 * separators or ".." are rejected.
 */
public class ApkFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name must end in ".apk" and contain no separator or "..", so "update.apk" passes
        // while "../x.apk" or "a..b.apk" are refused.
        if (name == null || !name.endsWith(".apk") || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new java.io.FileNotFoundException("Invalid apk name");
        }
        // Resolve the app-specific external "updates" directory
        java.io.File dir = getContext().getExternalFilesDir("updates");
        java.io.File file = new java.io.File(dir, name);
        if (!file.exists()) throw new java.io.FileNotFoundException("Apk not found");
        // The requested mode is ignored; the descriptor is always read-only.
        return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Query, insert, delete and update store nothing and return null or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
