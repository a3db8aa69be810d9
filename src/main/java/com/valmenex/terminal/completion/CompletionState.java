/*
 * Defines the callbacks the controller forwards to its current state, with shared defaults for
 * input, cursor and reset; each state reads controller fields directly and switches the
 * controller's state itself.
 */
package com.valmenex.terminal.completion;

import java.util.List;

abstract class CompletionState {

    CompletionController controller;

    CompletionState(CompletionController controller) {
        this.controller = controller;
    }

    /**
     * Each control char calls controller.clear, which resets through the current state back to
     * idle.
     */
    void onInput(char[] text) {
        for (char aText : text) {
            if (Character.isISOControl(aText)) {
                controller.clear();
            }
        }
    }

    abstract boolean hasMatches();

    abstract boolean isAccepted(int offset);

    void onText(char[] text, int cursorPosition) {
        controller.setCursor(cursorPosition);
    }

    /**
     * Records the char and cursor for the next refresh; always returns false.
     */
    boolean onChar(char ch, int cursorPosition) {
        controller.pendingChar = ch;
        controller.setCursor(cursorPosition);
        return false;
    }

    abstract boolean onComplete(int start, long[] rawText, CharSequence text);

    abstract void onCompletions(List<CompletionItem> completions, String text);

    abstract void onBackspace(int cursorPosition, long[] rawText);

    void onActivate() {  }

    void onDeactivate() {  }

    abstract CharSequence trimPrefix(int offset, CharSequence text);

    /**
     * Drops the anchor, pending char, typed snapshot and groups, tells the listener to close and
     * goes idle.
     */
    void reset() {
        controller.anchor = null;
        controller.pendingChar = null;
        controller.typed = "";
        controller.groups.clear();
        controller.notifyClose();
        controller.setState(controller.getIdleState());
    }

    abstract boolean hasPendingChar();
}
