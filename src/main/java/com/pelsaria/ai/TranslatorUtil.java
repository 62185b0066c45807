/*
 * Sends text to the translate.php script beside the character API on a new thread, and always
 * delivers the outcome on the main thread through a Handler. translate and translateAuto both wrap
 * translateWithStatus and drop the success flag.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Terjemahan lewat translate.php di folder character API; callback di main thread. */
public class TranslatorUtil {

    public interface Callback {
        void onResult(String result);
    }

    public interface StatusCallback {
        void onResult(String result, boolean success);
    }

    public static void translate(Context c, String text, String lang, final Callback cb) {
        translateWithStatus(c, text, lang, new StatusCallback() {
            public void onResult(String result, boolean success) {
                cb.onResult(result);
            }
        });
    }

    /** Ke bahasa pilihan user (Prefs.getLang). */
    public static void translateAuto(Context c, String text, Callback cb) {
        translate(c, text, Prefs.getLang(c), cb);
    }

    /** Gagal -> teks asli dengan success=false. Teks kosong atau "en" dikembalikan apa adanya. */
    public static void translateWithStatus(Context c, final String text, final String lang,
            final StatusCallback cb) {
        // The API address is read on the calling thread before the worker starts.
        final String api = Prefs.getCharApi(c);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String out = text;
                boolean ok = true;
                // Null or empty text, and the target "en", skip the network; the callback then
                // gets the input unchanged with success true.
                if (text != null && text.length() > 0 && !"en".equals(lang)) {
                    try {
                        JSONObject b = new JSONObject().put("text", text).put("target", lang);
                        // No token is sent, and a reply without a "translated" key throws into the
                        // fallback below.
                        out = RemoteApi.request("POST", RemoteApi.script(api, "translate.php"), null, b)
                                .getString("translated");
                    } catch (Exception e) {
                        out = text;
                        ok = false;
                    }
                }
                final String res = out;
                final boolean success = ok;
                // Posted in every case, so each call produces exactly one main-thread callback.
                main.post(new Runnable() {
                    public void run() { cb.onResult(res, success); }
                });
            }
        }).start();
    }
}
