package com.pelsaria.ai;

import android.content.Context;

/** Cache judul terjemahan per karakter, per bahasa aktif, di DB user saat ini. */
public class TitleCache {

    public static String get(Context c, String remoteId) {
        return ChatDbHelper.forCurrentUser(c).getTitleId(remoteId, Prefs.getLang(c));
    }

    public static void put(Context c, String remoteId, String text) {
        ChatDbHelper.forCurrentUser(c).putTitleId(remoteId, Prefs.getLang(c), text);
    }
}
