package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {

    @Test
    public void marksEveryOccurrenceOfEachWordIgnoringCase() {
        SpannableStringBuilder text = TextFormatter.highlightWords(new String[]{"web", "", null},
                new SpannableStringBuilder("Web server, web2"));
        assertEquals("Web server, web2", text.toString());
        assertEquals("[0-3, 12-15]", spans(text));
    }

    @Test
    public void joinsPartsWithTheSeparatorBeforeMarking() {
        SpannableStringBuilder text = TextFormatter.highlight(new String[]{"b"}, ", ", Typeface.BOLD, "ab", "bc");
        assertEquals("ab, bc", text.toString());
        assertEquals("[1-2, 4-5]", spans(text));
    }

    private static String spans(Spanned text) {
        StringBuilder out = new StringBuilder("[");
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            assertEquals(Typeface.BOLD, span.getStyle());
            out.append(out.length() > 1 ? ", " : "").append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
        }
        return out.append(']').toString();
    }
}
