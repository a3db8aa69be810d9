/*
 * Builds a 20x4 session over a no-op transport and writes text straight into its emulator, then
 * asks LinkExtractor which links lie under a column and row.
 */
package com.valmenex.terminal.util;

import com.valmenex.terminal.parser.OutputWriter;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.core.NoOpTransport;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LinkExtractorTest {

    private TerminalSession sessionShowing(String output) {
        // Only 20 columns, so longer output wraps onto the next row, which the second test relies
        // on.
        final TerminalSession session = new TerminalSession(20, 4, 20, 4, new NoOpTransport(TransportType.LOCAL));
        new OutputWriter(session.getEmulator()).write(output);
        return session;
    }

    @Test
    public void findsTheLinkUnderATapOnly() {
        // "\r\n" puts the text on row 1. "see " fills columns 0 to 3 and the link starts at column
        // 4, so column 8 is inside it and column 0 is not.
        final LinkExtractor extractor = new LinkExtractor(sessionShowing("\r\nsee www.example.org"));

        assertEquals(Collections.singletonList("www.example.org"), extractor.getLinksAt(8, 1));
        assertEquals(Collections.emptyList(), extractor.getLinksAt(0, 1));
    }

    @Test
    public void joinsALinkWrappedOntoTheNextRow() {
        // "go " takes columns 0 to 2, so the 29-character URL fills row 0 up to column 19 and
        // "om/long/path" wraps onto row 1. Column 5 of row 1 is the "n" of "long", and the full
        // URL is expected back.
        final LinkExtractor extractor = new LinkExtractor(sessionShowing("go https://example.com/long/path ok"));

        assertEquals(Collections.singletonList("https://example.com/long/path"), extractor.getLinksAt(5, 1));
    }
}
