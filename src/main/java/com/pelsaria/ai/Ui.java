/*
 * Builds the app's dialogs on one helper, roundedDialog, which removes the title and window
 * background and sets the window width. The confirm, alert and loading dialogs inflate their own
 * layouts into it and are returned without being shown. sanitizeError turns a raw exception
 * message into text for the user.
 */
package com.pelsaria.ai;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/** Dialog bersudut membulat & pesan error yang ramah. */
public class Ui {

    /** Dialog tanpa judul, selebar 9/10 layar; jendela transparan supaya latar membulat dari layout terlihat. Belum di-show. */
    public static Dialog roundedDialog(Context c, View content) {
        Dialog d = new Dialog(c);
        // Must come before setContentView, which fixes the window's features.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Layout dialog di-inflate tanpa parent: lebar jendela diberi di sini (9/10 layar).
            w.setLayout(c.getResources().getDisplayMetrics().widthPixels * 9 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    /** OK menutup dialog, lalu menjalankan action. */
    public static Dialog confirmDialog(Context c, String title, String message, String okLabel, final Runnable action) {
        View v = LayoutInflater.from(c).inflate(R.layout.dialog_confirm, null);
        final Dialog d = roundedDialog(c, v);
        ((TextView) v.findViewById(R.id.dlg_title)).setText(title);
        ((TextView) v.findViewById(R.id.dlg_message)).setText(message);
        TextView ok = (TextView) v.findViewById(R.id.dlg_btn_ok);
        ok.setText(okLabel);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is dismissed before the action runs, so an action that opens another
                // dialog does not stack it on top of this one.
                d.dismiss();
                if (action != null) action.run();
            }
        });
        v.findViewById(R.id.dlg_btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { d.dismiss(); }
        });
        return d;
    }

    /** Sama seperti confirmDialog, hanya tombol OK. */
    public static Dialog alertDialog(Context c, String title, String message) {
        Dialog d = confirmDialog(c, title, message, c.getString(android.R.string.ok), null);
        // With a null action, OK only dismisses the dialog.
        d.findViewById(R.id.dlg_btn_cancel).setVisibility(View.GONE);
        return d;
    }

    public static Dialog loadingDialog(Context c, String text) {
        View v = LayoutInflater.from(c).inflate(R.layout.dialog_loading, null);
        ((TextView) v.findViewById(R.id.dlg_loading_text)).setText(text);
        Dialog d = roundedDialog(c, v);
        // Back and outside taps do not close it; the caller must call dismiss.
        d.setCancelable(false);
        return d;
    }

    /** Kosong → error_unknown; gagal koneksi → error_network; selain itu pesan aslinya. */
    public static String sanitizeError(Context c, String msg) {
        if (msg == null || msg.length() == 0) return c.getString(R.string.error_unknown);
        // Example: "java.net.SocketTimeoutException: timeout" matches "timeout" and gives
        // error_network.
        String m = msg.toLowerCase();
        if (m.contains("unable to resolve host") || m.contains("failed to connect") || m.contains("connection refused")
                || m.contains("timed out") || m.contains("timeout") || m.contains("network is unreachable")) {
            return c.getString(R.string.error_network);
        }
        // Messages that match none of the patterns, such as "HTTP 500" or "unauthorized", are
        // returned unchanged.
        return msg;
    }
}
