package com.pelsaria.ai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Character-preview card shown in a rounded dialog.
 *
 *  • Avatar loaded from the remote URL via ImageLoader.
 *  • Name, tagline (hidden when blank) and up to 6 tag chips.
 *  • Rating shows with ONE decimal (%.1f); messages count is compacted —
 *    1500 → "1.5K", with the .0 dropped (1000 → "1K", 1000000 → "1M",
 *    999 → "999").
 *  • Stats row: each part is shown independently when nonzero; the row is
 *    hidden when both are 0.
 *
 * The card content comes from R.layout.dialog_character_card and is
 * shown via Ui.roundedDialog.
 */
public class CharacterCardHelper {

    /** Button callbacks for the card. */
    public interface CardActions {
        /** "Start Chat" was tapped — begin chatting with this character. */
        void onStartChat(RemoteApi.RemoteCharacter rc);
        /** "Share" (preview mode) or "Share Chat" (share mode). */
        void onShare(Character c, RemoteApi.RemoteCharacter rc);
    }

    /**
     * Build and SHOW the card dialog.
     *
     * @param shareMode false = preview mode (Share + Cancel + Start Chat);
     *                  true = share mode (Share Chat button only)
     */
    public static Dialog show(final Activity a, final Character c,
                              final RemoteApi.RemoteCharacter rc,
                              boolean shareMode, final CardActions actions) {
        // The locale is applied before inflating, so the card's strings use the chosen language.
        Prefs.applyLocale(a);
        View v = LayoutInflater.from(a).inflate(R.layout.dialog_character_card, null);

        // ── Avatar — loaded from the resolved remote URL.
        RoundedImageView avatar = (RoundedImageView) v.findViewById(R.id.card_avatar);
        // With no resolved URL the avatar keeps whatever the layout shows by default.
        String avUrl = RemoteApi.resolveUrl(Prefs.getCharApi(a), c.avatarUrl);
        if (avUrl != null && avUrl.length() > 0) {
            ImageLoader.get().load(avUrl, avatar);
        }

        // ── Name (empty when missing)
        ((TextView) v.findViewById(R.id.card_name)).setText(
            c.name != null ? c.name : "");

        // ── Tagline — translated one preferred; hidden entirely when blank
        TextView tv = (TextView) v.findViewById(R.id.card_tagline);
        String tagline = (c.taglineId != null && c.taglineId.length() > 0)
            ? c.taglineId : c.tagline;
        if (tagline != null && tagline.length() > 0) tv.setText(tagline);
        else tv.setVisibility(View.GONE);

        // ── Tags — chips for the non-blank entries, limited to 6; the tag row
        //    is hidden when no chip was added.
        int shown = 0;
        LinearLayout tagWrap = (LinearLayout) v.findViewById(R.id.card_tags);
        if (c.tags != null && c.tags.length() > 0) {
            float den = a.getResources().getDisplayMetrics().density;
            // Sizes are given in dp and converted to pixels; at density 2.0, 12 dp becomes 24 px.
            int pH = (int) (12 * den), pV = (int) (6 * den), gap = (int) (6 * den);
            // Tags are comma-separated and trimmed. Blank entries are skipped before the limit
            // check, so "a, ,b" gives two chips and blanks never use up one of the 6 slots.
            String[] list = c.tags.split(",");
            for (int i = 0; i < list.length; i++) {
                String tt = list[i].trim();
                if (tt.length() == 0) continue;
                if (shown >= 6) break;
                TextView chip = new TextView(a);
                chip.setText(tt);
                chip.setTextSize(12);
                chip.setTextColor(Prefs.attrColor(a, R.attr.colorTextSecondary));
                chip.setBackgroundResource(R.drawable.chip_unselected);
                chip.setPadding(pH, pV, pH, pV);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, gap, 0);
                chip.setLayoutParams(lp);
                tagWrap.addView(chip);
                shown++;
            }
        }
        // The outer tag wrapper is what gets hidden, not the chip row itself.
        v.findViewById(R.id.card_tags_wrap)
         .setVisibility(shown > 0 ? View.VISIBLE : View.GONE);

        // ── Stats — rating and compact message count, independent parts.
        //    Rating uses one decimal, with a decimal comma for Indonesian.
        TextView stats = (TextView) v.findViewById(R.id.card_stats);
        String rStr = "";
        // A rating of 0 or below leaves the rating part out.
        if (c.rating > 0) {
            // Locale.US guarantees a '.' to swap; 4.56 becomes "4.6", or "4,6" for Indonesian.
            rStr = String.format(Locale.US, "%.1f", c.rating);
            if (Prefs.isIndonesian(a)) rStr = rStr.replace('.', ',');
        }
        String nStr = (c.numMessages > 0) ? formatCompact(a, c.numMessages) : "";
        if (rStr.length() > 0 && nStr.length() > 0)
            stats.setText(a.getString(R.string.card_stats, rStr, nStr));
        else if (rStr.length() > 0)
            stats.setText("★ " + rStr);
        else if (nStr.length() > 0)
            stats.setText(nStr + " " + a.getString(R.string.card_chats_word));
        else
            stats.setVisibility(View.GONE);

        // The dialog is created before the buttons are wired, because the cancel and chat
        // listeners dismiss it.
        final Dialog dialog = Ui.roundedDialog(a, v);

        View btnShare   = v.findViewById(R.id.card_share);
        TextView btnChat = (TextView) v.findViewById(R.id.card_btn_chat);
        View btnCancel  = v.findViewById(R.id.card_btn_cancel);
        View btnSpace   = v.findViewById(R.id.card_btn_space);

        // card_share and card_btn_cancel are used without null checks, so the layout must contain
        // them; only card_btn_space is optional.
        if (shareMode) {
            // ── Share mode: only the "Share Chat" button
            btnShare.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            if (btnSpace != null) btnSpace.setVisibility(View.GONE);
            btnChat.setText(R.string.card_share_btn);
            btnChat.setOnClickListener(new ShareChatListener(actions, c, rc));
        } else {
            // ── Preview mode: Share icon + Cancel + Start Chat
            btnShare.setOnClickListener(new ShareButtonListener(actions, c, rc));
            btnCancel.setOnClickListener(new DismissListener(dialog));
            // The dialog is dismissed before onStartChat runs.
            btnChat.setOnClickListener(new DismissAndChatListener(dialog, actions, rc));
        }

        dialog.show();
        return dialog;
    }

    /** Share Chat button (share mode) — delegates to the actions callback. */
    static class ShareChatListener implements View.OnClickListener {
        private final CardActions actions;
        private final Character c;
        private final RemoteApi.RemoteCharacter rc;
        ShareChatListener(CardActions a, Character cc, RemoteApi.RemoteCharacter r) {
            actions = a; c = cc; rc = r;
        }
        /**
         * A null actions object makes the button do nothing.
         */
        @Override public void onClick(View b) {
            if (actions != null) actions.onShare(c, rc);
        }
    }

    /** Share icon button (preview mode) — delegates to the actions callback. */
    static class ShareButtonListener implements View.OnClickListener {
        private final CardActions actions;
        private final Character c;
        private final RemoteApi.RemoteCharacter rc;
        ShareButtonListener(CardActions a, Character cc, RemoteApi.RemoteCharacter r) {
            actions = a; c = cc; rc = r;
        }
        @Override public void onClick(View b) {
            if (actions != null) actions.onShare(c, rc);
        }
    }

    /** Cancel button — dismiss the card. */
    static class DismissListener implements View.OnClickListener {
        private final Dialog dialog;
        DismissListener(Dialog d) { dialog = d; }
        @Override public void onClick(View b) { dialog.dismiss(); }
    }

    /** Start Chat — dismiss, then hand off to the chat flow. */
    static class DismissAndChatListener implements View.OnClickListener {
        private final Dialog dialog;
        private final CardActions actions;
        private final RemoteApi.RemoteCharacter rc;
        DismissAndChatListener(Dialog d, CardActions a, RemoteApi.RemoteCharacter r) {
            dialog = d; actions = a; rc = r;
        }
        @Override public void onClick(View b) {
            dialog.dismiss();
            if (actions != null) actions.onStartChat(rc);
        }
    }

    // ── Compact number format ──────────────────────────────────────────────
    // ≥1M → "X.XM", ≥1K → "X.XK", and the number is shown without a
    // trailing ".0" — so 1500 → "1.5K", 1000 → "1K", 1000000 → "1M", 999 → "999".
    private static String formatCompact(Activity a, long n) {
        String r;
        boolean id = Prefs.isIndonesian(a);
        // For example, 2 500 000 becomes "2.5" passed to num_compact_m, and 1 000 becomes "1"
        // passed to num_compact_k.
        if (n >= 1000000) {
            r = a.getString(R.string.num_compact_m,
                trimOne(String.format(Locale.US, "%.1f", n / 1000000.0), id));
        } else if (n >= 1000) {
            r = a.getString(R.string.num_compact_k,
                trimOne(String.format(Locale.US, "%.1f", n / 1000.0), id));
        } else {
            r = String.valueOf(n);
        }
        return r;
    }

    // "1.0" -> "1", "1.5" stays; Indonesian swaps the decimal separator to ",".
    private static String trimOne(String s, boolean id) {
        String r = s;
        // Only an exact ".0" suffix is dropped, and this happens before the separator swap, while
        // the text still has a '.'.
        if (r.endsWith(".0")) r = r.substring(0, r.length() - 2);
        if (id) r = r.replace('.', ',');
        return r;
    }

    // ── Shares the character as a link to its share.php page.
    public static void shareCharacter(Activity a, Character c, RemoteApi.RemoteCharacter rc) {
        // 1. Resolve the language for the shared page. "en" = no lang parameter.
        String shareLang;
        // Any failure reading the language falls back to "en", which adds no lang parameter.
        try { shareLang = Prefs.getLang(a); } catch (Exception e) { shareLang = "en"; }

        // 2. Build the share URL from the active API base: the last path
        //    segment is replaced with share.php.
        String url = Prefs.getCharApi(a);
        // For a base ending in ".../api/list.php", this gives ".../api/share.php". Without any
        // '/', the base is empty and the link is just "share.php?...".
        int slash = url.lastIndexOf('/');
        String base = url.substring(0, slash + 1);
        // A missing rc or characterId gives an empty id parameter.
        String cid = (rc != null && rc.characterId != null) ? rc.characterId : "";
        String shareUrl = base + "share.php?id=" + Uri.encode(cid);
        StringBuilder sb = new StringBuilder(shareUrl);
        if (!"en".equals(shareLang)) sb.append("&lang=").append(Uri.encode(shareLang));

        // 3. Share sheet with the text and the link.
        String name = (c != null && c.name != null && c.name.length() > 0)
            ? c.name : (rc != null ? rc.name : "");
        // The name comes from c when it is non-empty, otherwise from rc, otherwise it is empty.
        StringBuffer shareText = new StringBuffer();
        shareText.append(a.getString(R.string.share_character_text, name)).append("\n").append(sb.toString());
        Intent si = new Intent(Intent.ACTION_SEND);
        si.setType("text/plain");
        si.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        // If the chooser cannot be started, the failure is swallowed and nothing is shown.
        try { a.startActivity(Intent.createChooser(si, a.getString(R.string.share_via))); } catch (Exception ignored) {}
    }
}
