/*
 * Feeds keystrokes through CompletionController against a real 20-by-4 emulator whose line starts
 * with a "$ " prompt, backed by a fixed user source of three commands. The listener flattens each
 * group it receives into "text: items" and each close into "close", so the tests compare the
 * sequence of suggestions seen while typing, deleting and pressing Enter.
 */
package com.valmenex.terminal.completion;

import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.emulator.TerminalFactory;
import com.valmenex.terminal.parser.OutputWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The completion controller driven as TerminalSession drives it: each typed character goes to
 * handleChar, the host's echo to the emulator, then refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class CompletionControllerTest {

    private TerminalEmulator emulator;
    private OutputWriter writer;
    private CompletionController controller;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        emulator = TerminalFactory.create("xterm", 20, 4);
        writer = new OutputWriter(emulator);
        writer.write("$ ");

        // CompletionProvider is a singleton, so every setUp replaces its user source before the
        // controller is built.
        CompletionProvider.getInstance().setUserSource(new CompletionSource() {
            @Override
            public List<CompletionItem> getItems() {
                return Arrays.asList(new CompletionItem("git status", 5), new CompletionItem("grep -r", 3),
                        new CompletionItem("ls -la", 1));
            }
        });

        controller = new CompletionController();
        controller.setPositionProvider(new CompletionController.PositionProvider() {
            @Override
            public int getPosition() {
                return 1;
            }
        });
        controller.setBuffer(new CursorProvider() {
            @Override
            public long[] getCurrentLine() {
                return emulator.getCurrentLine();
            }

            @Override
            public int getCursorOffset() {
                // The offset flattens row and column; right after the prompt it is 20 * 0 + 2 = 2.
                return emulator.getColumns() * emulator.getCursorY() + emulator.getCursorX();
            }
        });
        controller.setListener(new CompletionController.CompletionListener() {
            @Override
            public void onGroup(CompletionGroup group) {
                StringBuilder sb = new StringBuilder(group.getText()).append(':');
                for (CompletionItem item : group.getItems()) {
                    sb.append(' ').append(item);
                }
                events.add(sb.toString());
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        });
    }

    /**
     * Keeps the session's order: the controller gets the key with the cursor from before the echo,
     * the echo then reaches the screen, and refresh reads the updated line.
     */
    private void type(char c, String echo) {
        int cursor = emulator.getColumns() * emulator.getCursorY() + emulator.getCursorX();
        controller.handleChar(c, cursor);
        writer.write(echo);
        controller.refresh();
    }

    @Test
    public void typingOpensAndNarrowsTheSuggestions() {
        type('g', "g");
        type('i', "i");

        // After "g" the group holds entries for both commands starting with g; after "gi" nothing
        // from "grep -r" remains, and "ls -la" never shows.
        assertEquals(Arrays.asList("g: git grep", "gi: git git status"), events);
    }

    @Test
    public void backspaceGoesBackToThePreviousSuggestions() {
        type('g', "g");
        type('i', "i");
        // '\177' stands for backspace, and "\b \b" is the echo that blanks the erased cell; the
        // last group returns to the one shown for "g".
        type('\177', "\b \b");

        assertEquals("g: git grep", events.get(events.size() - 1));
    }

    @Test
    public void enterClosesTheSession() {
        type('g', "g");
        type('\r', "\r\n");

        assertEquals("close", events.get(events.size() - 1));
        // Clearing the log after Enter shows that the next character opens a fresh group from "l".
        events.clear();
        type('l', "l");
        assertTrue(events.get(events.size() - 1).startsWith("l:"));
    }
}
