/*
 * Handles completion once an anchor is set: it re-runs searches as the chunk after the anchor
 * grows, pushes and pops completion groups on the controller, and falls back to idle through reset
 * when input leaves the chunk. It extends IdleState, overriding the text, backspace and completion
 * callbacks, and DismissState extends it in turn.
 */
package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

class ActiveState extends IdleState {

    ActiveState(CompletionController controller) {
        super(controller);
    }

    /**
     * Undoes the newest group only when the backspace sits just before the stored cursor and still
     * past the anchor; otherwise, or once no group remains, everything resets. The listener is
     * re-sent a copy of the remaining top group, anchored at the current anchor.
     */
    @Override
    void onBackspace(int cursorPosition, long[] rawText) {
        if(!(controller.isBackspaceAt(cursorPosition) && controller.isAfterAnchor(cursorPosition))) {
            reset();
        } else {
            controller.pendingChar = null;
            if(controller.groups.size() > 0) {
                controller.groups.removeLast();
                if(controller.groups.size() > 0) {
                    CompletionGroup lastGroup = new CompletionGroup(controller.anchor, controller.groups.getLast().getText(), controller.groups.getLast().getItems());
                    controller.typed = controller.collectTyped(rawText);
                    controller.notifyListener(lastGroup);
                } else {
                    reset();
                }
            } else {
                reset();
            }
        }
    }

    /**
     * A non-empty result moves to DismissState, an empty one stays active; the listener gets the
     * group either way.
     */
    @Override
    void onCompletions(List<CompletionItem> completions, String text) {
        CompletionGroup group = new CompletionGroup(controller.anchor, text, completions);
        controller.groups.add(group);
        if(completions.size() > 0) {
            controller.setState(controller.getDismissState());
        } else {
            controller.setState(controller.getActiveState());
        }
        controller.notifyListener(group);
    }

    /**
     * Searches only while the cursor is past the anchor. Items of every shown group go in as the
     * source, so ranking can drop ones already offered. Returning false after reset makes update
     * skip refreshing its typed snapshot.
     */
    @Override
    boolean onComplete(int start, long[] rawText, CharSequence text) {
        boolean refresh = false;
        int chunk = start - controller.anchor;
        if(chunk > 0) {
            String request = text.toString();
            Timber.d("completion input = %s", request);
            List<CompletionItem> source = new ArrayList<CompletionItem>(controller.groups.size() * 3);
            for (CompletionGroup group : controller.groups) {
                source.addAll(group.getItems());
            }
            Set<CompletionItem> collectedCompletions = CompletionProvider.getInstance().timedSearch(request);
            controller.completeWith(request, collectedCompletions, source, rawText);
            refresh = true;
        } else {
            reset();
        }
        return refresh;
    }

    @Override
    void onActivate() {
        reset();
    }

    /**
     * Going idle here notifies close but keeps the anchor and groups, unlike reset.
     */
    @Override
    boolean hasMatches() {
        boolean hasMatches = super.hasMatches();
        if(!hasMatches) {
            controller.notifyClose();
            controller.setState(controller.getIdleState());
        }
        return hasMatches;
    }

    @Override
    CharSequence trimPrefix(int offset, CharSequence text) {
        return text;
    }

    /**
     * Accepts only the offset of the last typed cell, cursor - anchor - 1; with anchor 3 and
     * cursor 7 that is 3.
     */
    @Override
    boolean isAccepted(int offset) {
        return controller.isAtEnd(offset);
    }

    /**
     * For bulk text, the last char becomes pending and the rest joins typed, so the next update
     * sees a single new char. Example: "abc" at cursor 10 adds "ab" to typed, keeps 'c' pending
     * and sets the cursor to 12.
     */
    @Override
    void onText(char[] text, int cursorPosition) {
        if(controller.anchor != null) {
            controller.pendingChar = text[text.length - 1];
            controller.typed = new StringBuilder(controller.typed).append(String.valueOf(text), 0, text.length - 1).toString();
            controller.setCursor(cursorPosition + text.length - 1);
        } else {
            super.onText(text, cursorPosition);
        }
    }
}
