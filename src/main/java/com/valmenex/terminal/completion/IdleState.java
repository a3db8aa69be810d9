/*
 * Waits for a typed char to start a completion: it accepts any chunk and, unless the char is a
 * space, sets the anchor at the word start and switches to ActiveState.
 */
package com.valmenex.terminal.completion;

import java.util.List;

class IdleState extends CompletionState {

    IdleState(CompletionController controller) {
        super(controller);
    }

    @Override
    void onBackspace(int cursorPosition, long[] rawText) {
        reset();
    }

    @Override
    boolean hasMatches() {
        // Requires positionProvider to be set; a reported position of 0 blocks refresh.
        return controller.positionProvider.getPosition() != 0;
    }

    @Override
    boolean hasPendingChar() {
        return controller.pendingChar != null;
    }

    @Override
    void onCompletions(List<CompletionItem> completions, String text) {

    }

    @Override
    boolean onComplete(int start, long[] rawText, CharSequence text) {
        return true;
    }

    /**
     * Example: text "ls fo" at offset 4 sets the anchor to 3 and returns "fo". A pending space
     * leaves the anchor unset, so update falls through to onActivate.
     */
    @Override
    CharSequence trimPrefix(int offset, CharSequence text) {
        if(controller.pendingChar.equals(' ')) {
            return text;
        }
        controller.groups.clear();
        int chunkStart;
        controller.anchor = chunkStart = controller.findWordStart(text, offset);
        text = text.subSequence(chunkStart, text.length());
        controller.setState(controller.getActiveState());
        return text;
    }

    @Override
    boolean isAccepted(int offset) {
        return true;
    }
}
