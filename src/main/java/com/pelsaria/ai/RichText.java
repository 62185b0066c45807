/*
 * Turns raw chat text into styled Android text. format picks one of two paths. The legacy path
 * strips Markdown markers in place with apply and gives star pairs a narrative style. The dialogue
 * path splits the text at quote marks and hands each run to flushSegment. flushSegment strips
 * asterisks and Markdown markers, colours parenthesised asides with ParenSpan and, outside quotes,
 * styles the rest with NarrativeSpan. Small factory classes hand out a fresh span object for every
 * range.
 */
package com.pelsaria.ai;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mengubah teks mentah yang mungkin mengandung Markdown menjadi SpannableString berstyle.
 *
 * Pola:
 *   ((teks)) / (teks)     -> miring + warna paren
 *   __teks__ / _teks_     -> miring biasa
 *   ~~teks~~ / ~teks~     -> dicoret
 *
 * Per pola: kumpulkan semua match dulu, lalu buang tanda markernya dan terapkan span di offset
 * baru (berdasarkan panjang konten SETELAH tanda dibuang). Penggantian berjalan dari KANAN ke KIRI
 * sehingga offset match yang lebih kecil (kiri) belum tergeser saat diproses.
 *
 * Mode dialog: asterisk dibuang, teks di luar kutip diberi style narasi (kecuali bagian paren).
 * Mode legacy: **teks** dan *teks* diberi style narasi.
 */
public class RichText {

    /**
     * Called once per styled range; each call must return a new object, because setSpan with a
     * span already attached to the builder only moves it.
     */
    private interface SpanFactory { Object create(); }

    /**
     * Lazy matching means "((a)) ((b))" gives two ranges rather than one spanning both; DOTALL
     * lets the inside cross line breaks.
     */
    private static final Pattern PAREN_DOUBLE = Pattern.compile("\\(\\((.+?)\\)\\)", Pattern.DOTALL);
    /**
     * The inside may hold no parenthesis at all, so nested parens never become one range and
     * single matches never overlap each other.
     */
    private static final Pattern PAREN_SINGLE = Pattern.compile("\\(([^()]+?)\\)");

    public static CharSequence format(String raw) {
        return format(raw, false);
    }

    /** @param isDark tema gelap aktif — dipakai buat warna paren + narasi */
    public static CharSequence format(String raw, boolean isDark) {
        return format(raw, isDark, false);
    }

    /**
     * @param legacy true untuk memakai parser lama.
     */
    public static CharSequence format(String raw, boolean isDark, boolean legacy) {
        // Null input yields an empty string instead of failing further down.
        if (raw == null) return "";
        if (legacy) return formatLegacy(raw, isDark);
        // legacy is always false here because the true case returned above, so isUser is false and
        // narrative text in this path always gets the grey theme colour.
        return formatDialogue(raw, isDark, legacy);
    }

    /**
     * Format legacy — parser lama.
     */
    private static CharSequence formatLegacy(String raw, boolean isDark) {
        SpannableStringBuilder sb = new SpannableStringBuilder(raw);
        // Double stars must run before single stars. Otherwise the single pattern would take "*a*"
        // out of the middle of "**a**" and leave "*a*" on screen with only the a styled.
        apply(sb, "\\*\\*(.+?)\\*\\*", Pattern.DOTALL, narrative(isDark, true));
        apply(sb, "~~(.+?)~~", Pattern.DOTALL, strike());
        // The same long-before-short order is used for underscores and tildes.
        apply(sb, "__([^_]+?)__", Pattern.DOTALL, italic());
        apply(sb, "\\*([^\\*]+?)\\*", Pattern.DOTALL, narrative(isDark, true));
        apply(sb, "_([^_]+?)_", Pattern.DOTALL, italic());
        apply(sb, "~([^~]+?)~", Pattern.DOTALL, strike());
        return sb;
    }

    /**
     * Format dialogue-colored: tanpa asterisk-styling, hanya kutip-paired.
     * @param isUser true untuk pesan user (biar narasi italic tanpa warna)
     */
    private static CharSequence formatDialogue(String raw, boolean isDark, boolean isUser) {
        // sb collects finished segments. segment holds the raw characters of the current quoted or
        // unquoted run. inQuote says whether an opening mark has been seen.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        boolean inQuote = false;
        StringBuilder segment = new StringBuilder();

        int len = raw.length();
        for (int i = 0; i < len; i++) {
            char c = raw.charAt(i);
            // Any of the three marks toggles the state, so a curly closing mark can also open a
            // quote. A straight quote preceded by a backslash counts as ordinary text, and the
            // backslash stays in the output.
            if (isQuoteChar(c) && !isEscapedQuote(raw, i, c)) {
                if (inQuote) {
                    // The closing mark is appended before the flush so it takes the quoted style.
                    // For example, 'hi "yo" ok' flushes "hi " as narrative, then "yo" with its
                    // quotes as dialogue, then " ok" as narrative.
                    segment.append(c);
                    flushSegment(sb, segment, true, isDark, isUser);
                    inQuote = false;
                } else {
                    flushSegment(sb, segment, false, isDark, isUser);
                    segment.append(c);
                    inQuote = true;
                }
            } else {
                segment.append(c);
            }
        }
        // Flushes the tail; an unclosed quote leaves inQuote true, so that trailing text gets no
        // narrative span.
        flushSegment(sb, segment, inQuote, isDark, isUser);
        return sb;
    }

    private static boolean isQuoteChar(char c) {
        return c == '"' || c == '\u201C' || c == '\u201D';
    }

    private static boolean isEscapedQuote(String raw, int i, char c) {
        return c == '"' && i > 0 && raw.charAt(i - 1) == '\\';
    }

    private static void flushSegment(SpannableStringBuilder out, StringBuilder segment, 
            boolean inQuote, boolean isDark, boolean isUser) {
        if (segment.length() == 0) return;
        // Every asterisk is removed before any pattern runs, so star markers never appear in this
        // mode. A run made only of stars ends up empty and is dropped on the check below.
        String text = segment.toString().replace("*", "");
        // Emptying the shared builder here lets the caller start the next run in it.
        segment.setLength(0);
        if (text.length() == 0) return;

        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Same long-before-short order as the legacy path, without the star patterns.
        apply(sb, "~~(.+?)~~", Pattern.DOTALL, strike());
        apply(sb, "__([^_]+?)__", Pattern.DOTALL, italic());
        apply(sb, "_([^_]+?)_", Pattern.DOTALL, italic());
        apply(sb, "~([^~]+?)~", Pattern.DOTALL, strike());

        // Ranges are searched after the markers are stripped, so the offsets fit sb as it now
        // stands; the parentheses themselves stay visible inside each range.
        List<int[]> parenRanges = findParenRanges(sb);
        SpanFactory parenFactory = paren(isDark);
        for (int[] r : parenRanges) {
            sb.setSpan(parenFactory.create(), r[0], r[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Narrative spans fill only the gaps between paren ranges, which relies on the ranges
        // being sorted and non-overlapping. Example: "a (b) c" has range [2,5], giving narrative
        // on [0,2] and [5,7].
        if (!inQuote) {
            SpanFactory narrativeFactory = narrative(isDark, isUser);
            int prevEnd = 0;
            for (int[] r : parenRanges) {
                if (r[0] > prevEnd) {
                    sb.setSpan(narrativeFactory.create(), prevEnd, r[0], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                prevEnd = r[1];
            }
            if (prevEnd < sb.length()) {
                sb.setSpan(narrativeFactory.create(), prevEnd, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Appending a Spanned to a SpannableStringBuilder carries its spans along at the shifted
        // offsets.
        out.append(sb);
    }

    /**
     * Cari rentang ((teks)) dan (teks); paren tunggal yang tumpang tindih dengan paren ganda
     * diabaikan. Hasil diurutkan berdasarkan posisi awal.
     */
    private static List<int[]> findParenRanges(CharSequence text) {
        // Both lists hold the same arrays; taken exists only for the overlap test.
        List<int[]> ranges = new ArrayList<int[]>();
        List<int[]> taken = new ArrayList<int[]>();

        // Double parens are collected first so they claim their text before single parens are
        // tried.
        Matcher m = PAREN_DOUBLE.matcher(text);
        while (m.find()) {
            int[] r = new int[]{m.start(), m.end()};
            ranges.add(r);
            taken.add(r);
        }

        Matcher single = PAREN_SINGLE.matcher(text);
        while (single.find()) {
            int start = single.start();
            int end = single.end();
            boolean overlaps = false;
            for (int[] r : taken) {
                // Half-open overlap test. Example: in "((a))" the double range is [0,5], and the
                // single match "(a)" at [1,4] overlaps it, so it is dropped.
                if (start < r[1] && end > r[0]) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                int[] r = new int[]{start, end};
                ranges.add(r);
                taken.add(r);
            }
        }

        // Singles were added after all doubles, so without this sort the gap loop in flushSegment
        // could skip text that should be narrative.
        Collections.sort(ranges, new StartOffsetComparator());
        return ranges;
    }

    /**
     * Cari & hapus tanda Markdown untuk satu pola, lalu bungkus kontennya dengan `factory`.
     */
    private static void apply(SpannableStringBuilder sb, String pattern, int flags, SpanFactory factory) {
        // The matcher reads sb live, so nothing may change sb during the find loop; that is why
        // matches are only recorded here.
        Matcher m = Pattern.compile(pattern, flags).matcher(sb);
        
        List<int[]> matches = new ArrayList<int[]>();
        List<String> contents = new ArrayList<String>();
        
        while (m.find()) {
            matches.add(new int[]{m.start(), m.end()});
            // Group 1 is the content without its markers.
            contents.add(m.group(1));
        }
        
        // Replace from right to left to preserve indices
        for (int i = matches.size() - 1; i >= 0; i--) {
            int start = matches.get(i)[0];
            int end = matches.get(i)[1];
            String content = contents.get(i);
            
            // Example: in "x _a_ _b_" the matches are [2,5] and [6,9]. Replacing [6,9] first gives
            // "x _a_ b" with a span on [6,7]. Replacing [2,5] then gives "x a b", and the builder
            // shifts the earlier span to [4,5] by itself.
            sb.replace(start, end, content);
            // Exclusive at both ends, so text inserted right next to the content later does not
            // take on the style.
            sb.setSpan(factory.create(), start, start + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static SpanFactory paren(final boolean isDark) {
        return new ParenSpanFactory(isDark);
    }

    private static SpanFactory narrative(final boolean isDark, final boolean isUser) {
        return new NarrativeSpanFactory(isDark, isUser);
    }

    private static SpanFactory italic() {
        return new ItalicSpanFactory();
    }

    private static SpanFactory strike() {
        return new StrikeSpanFactory();
    }

    /**
     * Used for parenthesised asides. As a MetricAffectingSpan it sets italic for both measuring
     * and drawing, so line widths match the slanted glyphs.
     */
    private static class ParenSpan extends MetricAffectingSpan {
        private final boolean isDark;

        ParenSpan(boolean isDark) {
            this.isDark = isDark;
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            apply(tp);
        }

        private void apply(TextPaint tp) {
            // Keeps the current font family and only switches its style to italic.
            tp.setTypeface(Typeface.create(tp.getTypeface(), Typeface.ITALIC));
            // The colour is fixed by isDark when the span is created, so a theme change needs the
            // text formatted again.
            tp.setColor(isDark ? 0xFFC4B5FD : 0xFF7C3AED);
        }
    }

    /**
     * Used for narration outside quotes. The text is always italic, and only the AI bubble gets a
     * theme-dependent colour.
     */
    private static class NarrativeSpan extends MetricAffectingSpan {
        private final boolean isDark;
        private final boolean isUserBubble;

        NarrativeSpan(boolean isDark, boolean isUserBubble) {
            this.isDark = isDark;
            this.isUserBubble = isUserBubble;
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            apply(tp);
        }

        private void apply(TextPaint tp) {
            tp.setTypeface(Typeface.create(tp.getTypeface(), Typeface.ITALIC));
            if (!isUserBubble) {
                // Narasi di bubble AI — warna abu per tema
                tp.setColor(isDark ? 0xFF9CA3AF : 0xFF6B7280);
            }
            // di bubble user, biarin warna asli — cuma italic
        }
    }

    private static class StartOffsetComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] a, int[] b) {
            // Plain subtraction cannot overflow here because both values are non-negative offsets
            // into the text.
            return a[0] - b[0];
        }
    }

    // ============ SpanFactory implementations ============

    static class ParenSpanFactory implements SpanFactory {
        private final boolean darkMode;
        ParenSpanFactory(boolean darkMode) { this.darkMode = darkMode; }
        @Override
        public Object create() { return new ParenSpan(darkMode); }
    }

    static class NarrativeSpanFactory implements SpanFactory {
        private final boolean darkMode;
        private final boolean userBubble;
        NarrativeSpanFactory(boolean darkMode, boolean userBubble) { this.darkMode = darkMode; this.userBubble = userBubble; }
        @Override
        public Object create() { return new NarrativeSpan(darkMode, userBubble); }
    }

    static class ItalicSpanFactory implements SpanFactory {
        @Override
        public Object create() { return new StyleSpan(Typeface.ITALIC); }
    }

    static class StrikeSpanFactory implements SpanFactory {
        @Override
        public Object create() { return new StrikethroughSpan(); }
    }
}
