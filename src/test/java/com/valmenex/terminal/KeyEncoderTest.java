package com.valmenex.terminal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Key rules not covered through the view (TerminalViewKeysTest): Ctrl with punctuation, and
 * the modifier keys.
 */
public class KeyEncoderTest {

    @Test
    public void modifiersSendNothing() {
        assertNull(KeyEncoder.encode(TerminalKey.Key_Ctrl));
    }

    @Test
    public void ctrlWithPunctuationGivesEscapeAndDelete() {
        assertEquals(0x1b, KeyEncoder.toControlChar('['));
        assertEquals(0x7f, KeyEncoder.toControlChar('?'));
    }
}
