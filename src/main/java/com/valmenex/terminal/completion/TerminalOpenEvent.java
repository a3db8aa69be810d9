package com.valmenex.terminal.completion;

/**
 * Posted when a terminal opens with autocomplete switched on for it.
 */
public class TerminalOpenEvent {
}
