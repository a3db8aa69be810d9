/*
 * Builds list-row text in which search words stand out. highlight joins the parts into one
 * SpannableStringBuilder, searches a lower-cased copy of the result for each word, and lays a
 * StyleSpan over every hit in the builder. highlightWords is the bold, single-text shortcut that
 * screens call.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.Locale;

/**
 * Marks the search words in list texts.
 */
public final class TextFormatter {

    /**
     * Only static helpers; no instances are made.
     */
    private TextFormatter() {
    }

    /**
     * Joins the parts with the separator (keeping their spans) and gives every occurrence of each
     * word, ignoring case, the Typeface style (Typeface.BOLD is 1). Null or empty words mark
     * nothing.
     */
    public static SpannableStringBuilder highlight(String[] words, String separator, int style, CharSequence... parts) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes between parts, not before the first, so parts ("a", "b") with ",
            // " give "a, b".
            if (i > 0) {
                text.append(separator);
            }
            // A null part adds nothing, but its separators remain: ("a", null, "b") with ", "
            // gives "a, , b".
            if (parts[i] != null) {
                text.append(parts[i]);
            }
        }
        if (words == null) {
            return text;
        }
        // One lower-cased copy serves every word, and both sides use Locale.ROOT, so matching
        // ignores case the same way on every device.
        String lower = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }
            String needle = word.toLowerCase(Locale.ROOT);
            // The next search starts after the end of the last hit, so overlapping hits are not
            // marked: "aa" in "aaa" marks only 0 to 2.
            for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                // Each hit gets a new span object, because setting an already attached span again
                // would only move it. Where two words overlap, their spans stack.
                text.setSpan(new StyleSpan(style), at, at + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * The text with every occurrence of each word in bold.
     */
    public static SpannableStringBuilder highlightWords(String[] words, SpannableStringBuilder text) {
        return highlight(words, "", Typeface.BOLD, text);
    }
}
