/*
 * Writes escape sequences into a 10-column, 4-row xterm emulator through OutputWriter and checks
 * the resulting cells, screen text, cursor, scrollback and replies, one feature per test. Cells
 * come back as packed longs decoded by CellCodec, and screen() strips trailing newlines so
 * expected strings end at the last written row.
 */
package com.valmenex.terminal.emulator;

import com.valmenex.terminal.TerminalCallback;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.parser.OutputWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The emulator fed with host output the way TerminalSession feeds it: through the OutputWriter.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalEmulatorTest {

    private TerminalEmulator emulator;
    private OutputWriter writer;

    @Before
    public void setUp() {
        emulator = TerminalFactory.create("xterm", 10, 4);
        writer = new OutputWriter(emulator);
    }

    private String screen() {
        return emulator.getBuffer().toString().replaceAll("\n+$", "");
    }

    /**
     * Reads the line buffer, which follows the viewport, so after scrolling back row 0 shows older
     * text.
     */
    private long cell(int row, int column) {
        return emulator.getLineBuffer()[row][column];
    }

    @Test
    public void sgrSetsColoursAndAttributesPerCell() {
        writer.write("\033[1;31mA\033[0mB\033[38;5;196;44mC");

        assertEquals(1, CellCodec.getForeground(cell(0, 0)));
        assertTrue(CellCodec.isBold(cell(0, 0)));
        assertEquals(-1, CellCodec.getForeground(cell(0, 1)));
        assertFalse(CellCodec.isBold(cell(0, 1)));
        // 38;5;196 stores palette index 196, and 44 sets background index 4.
        assertEquals(196, CellCodec.getForeground(cell(0, 2)));
        assertEquals(4, CellCodec.getBackground(cell(0, 2)));
        assertEquals('C', CellCodec.getChar(cell(0, 2)));

        // Italic, inverse off and a true colour change only what they name.
        writer.write("\033[0;31;3mD\033[7mE\033[27mF\033[38;2;10;20;30mG");
        assertEquals(1, CellCodec.getForeground(cell(0, 3)));
        assertTrue(CellCodec.isInverse(cell(0, 4)));
        assertFalse(CellCodec.isInverse(cell(0, 5)));
        assertEquals(1, CellCodec.getForeground(cell(0, 5)));
        assertEquals(1, CellCodec.getForeground(cell(0, 6)));
    }

    @Test
    public void cursorMovesPlaceTextWhereAsked() {
        // Positions are 1-based: 3;5H puts X at row 2, column 4; A moves up a row, so Y lands
        // right of where Z goes after 2D steps back two; 10;1H is clamped to the last row.
        writer.write("\033[3;5HX\033[AY\033[2DZ\r\nW\033[10;1H*");

        assertEquals("\n    ZY\nW   X\n*", screen());
        assertEquals(3, emulator.getCursorY());
        assertEquals(1, emulator.getCursorX());
    }

    @Test
    public void eraseInLineAndDisplayClearFromTheCursor() {
        // J at row 2, column 2 keeps "mn" and clears the rest of the screen; 1K at row 0, column 2
        // blanks columns 0 to 2, the cursor cell included.
        writer.write("abcdef\r\nghijkl\r\nmnopqr\033[3;3H\033[J\033[1;3H\033[1K");

        assertEquals("   def\nghijkl\nmn", screen());
    }

    @Test
    public void alternateScreenKeepsTheMainScreenAndCursor() {
        writer.write("main\033[?1049h");
        assertTrue(emulator.isAlternateScreen());
        assertEquals("", screen().trim());

        writer.write("\033[2;1Halt");
        writer.write("\033[?1049l");

        assertFalse(emulator.isAlternateScreen());
        assertEquals("main", screen().trim());
        // Leaving the alternate screen puts the cursor back after "main", where it stood when
        // 1049h arrived.
        assertEquals(4, emulator.getCursorX());
        assertEquals(0, emulator.getCursorY());
    }

    @Test
    public void linesScrolledOffTheTopStayInTheScrollback() {
        writer.write("1\r\n2\r\n3\r\n4\r\n5\r\n6");

        assertEquals("3\n4\n5\n6", screen());
        // Six lines on four rows push "1" and "2" into the scrollback, for six lines in the
        // buffer.
        assertEquals(2, emulator.getScrollbackRows());
        assertEquals(6, emulator.getBuffer().getLineCount());

        // After this call the viewport shows the two scrollback rows at the top and is no longer
        // at the bottom.
        emulator.scrollViewportUp(-2);
        assertFalse(emulator.isAtBottom());
        assertEquals('1', CellCodec.getChar(cell(0, 0)));

        emulator.scrollToBottom();
        assertEquals('3', CellCodec.getChar(cell(0, 0)));
    }

    @Test
    public void scrollbackIsCutAtTheLimit() {
        emulator.setScrollbackLimit(1);
        writer.write("1\r\n2\r\n3\r\n4\r\n5\r\n6");

        assertEquals(1, emulator.getScrollbackRows());
        // With a limit of one only "2" survives, and getScreenLines begins with that scrollback
        // row.
        assertEquals('2', CellCodec.getChar(emulator.getScreenLines()[0][0]));
    }

    @Test
    public void scrollRegionScrollsOnlyItsRows() {
        // 2;3r confines scrolling to rows 1 and 2 (0-based), so each line feed there drops that
        // region's top row while "top" stays.
        writer.write("top\033[2;3r\033[3;1Ha\r\nb\r\nc");

        assertEquals("top\nb\nc", screen());
    }

    @Test
    public void insertAndDeleteLinesShiftTheRowsBelowTheCursor() {
        // L at row 1 inserts a blank line, shifting 2 and 3 down and dropping 4 off the bottom; 2M
        // then removes the blank and "2".
        writer.write("1\r\n2\r\n3\r\n4\033[2;1H\033[L");
        assertEquals("1\n\n2\n3", screen());

        writer.write("\033[2M");
        assertEquals("1\n3", screen());
    }

    @Test
    public void insertAndDeleteCharactersShiftTheRestOfTheLine() {
        // 2@ at column 2 inserts two blanks before "c"; 3P then deletes those blanks and "c".
        writer.write("abcdef\033[1;3H\033[2@");
        assertEquals("ab  cdef", screen());

        writer.write("\033[3P");
        assertEquals("abdef", screen());
    }

    @Test
    public void repeatWritesThePrecedingCharacterAgain() {
        writer.write("ab\033[3bc");

        assertEquals("abbbbc", screen());
    }

    @Test
    public void longLinesWrapAndRejoinWhenWidened() {
        writer.write("abcdefghijkl");
        assertEquals("abcdefghij\nkl", screen());
        // The wrap mark on the second row is what lets resize rejoin the line once it has 20
        // columns.
        assertTrue(CellCodec.isWrapped(cell(1, 0)));

        emulator.resize(4, 20);
        assertEquals("abcdefghijkl", screen().trim());
    }

    @Test
    public void narrowingKeepsWhatNoLongerFitsOnTheLastLine() {
        emulator.resize(2, 10);
        writer.write("1\r\nabcdefghijkl");

        emulator.resize(2, 5);

        // Reflowed to five columns the line becomes abcde, fghij and kl; the two-row screen shows
        // the last two, and abcde follows the "1" line in getScreenLines.
        assertEquals("fghij\nkl", screen());
        assertEquals('a', CellCodec.getChar(emulator.getScreenLines()[1][0]));
    }

    @Test
    public void cursorPositionReportAnswersTheHost() {
        final ByteArrayOutputStream answers = new ByteArrayOutputStream();
        emulator.setTerminalCallback(new TerminalCallback() {
            @Override
            public void onResize(int rows, int columns) {
            }

            @Override
            public void sendResponse(byte[] data) {
                answers.write(data, 0, data.length);
            }
        });

        writer.write("\033[2;3H\033[6n\033[5n");

        // 6n is answered with the 1-based position set by 2;3H, and 5n with status 0.
        assertEquals("\033[2;3R\033[0n", answers.toString());
    }

    @Test
    public void applicationCursorModeIsSwitchedByTheHost() {
        writer.write("\033[?1h");
        assertTrue(emulator.isControlCursorViaCsi());

        writer.write("\033[?1l");
        assertFalse(emulator.isControlCursorViaCsi());
    }
}
