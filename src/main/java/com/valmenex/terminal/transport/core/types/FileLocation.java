/*
 * Each value combines one sort key with one hidden-entry choice; RemoteEntryUtils.applyLocation
 * decodes both.
 */
package com.valmenex.terminal.transport.core.types;

/**
 * How a file listing is ordered (by name or by size) and whether hidden entries (names starting
 * with a dot) are shown.
 */
public enum FileLocation {
    Abc_show,
    Abc_hide,
    Size_show,
    Size_hide
}
