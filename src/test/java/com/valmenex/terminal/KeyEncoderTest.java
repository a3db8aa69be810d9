package com.valmenex.terminal;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class KeyEncoderTest {

    @Test
    public void cursorKeysUseCsiNormallyAndSs3InApplicationMode() {
        assertArrayEquals("\033[A".toCharArray(), KeyEncoder.encode(TerminalKey.Key_UpArrow));
        assertArrayEquals("\033OA".toCharArray(), KeyEncoder.encode(TerminalKey.Key_UpArrow_APP));
    }

    @Test
    public void functionKeysFollowTheEmulation() {
        assertArrayEquals("\033OP".toCharArray(), KeyEncoder.encode(TerminalKey.Key_F1));
        assertArrayEquals("\033OT".toCharArray(), KeyEncoder.encode(TerminalKey.Key_F5_VT100));
        assertArrayEquals("\033[15~".toCharArray(), KeyEncoder.encode(TerminalKey.Key_F5_XTERM));
    }

    @Test
    public void modifiersSendNothing() {
        assertNull(KeyEncoder.encode(TerminalKey.Key_Ctrl));
    }

    @Test
    public void ctrlTurnsKeysIntoControlCharacters() {
        assertEquals(3, KeyEncoder.toControlChar('c'));
        assertEquals(0x1b, KeyEncoder.toControlChar('['));
        assertEquals(0x7f, KeyEncoder.toControlChar('?'));
    }
}
