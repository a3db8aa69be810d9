/*
 * Plain two-value switch with no fields or behaviour of its own.
 */
package com.valmenex.terminal.selection;

/**
 * What a touch on the terminal started: selecting text to copy, or placing the cursor to paste.
 */
public enum SelectionMode {
    copy,
    paste
}
