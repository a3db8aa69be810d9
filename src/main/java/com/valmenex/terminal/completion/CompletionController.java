/*
 * Drives inline command completion for the current terminal line. Input arrives through handleText
 * and handleChar, which record a pending character and the cursor; refresh, called separately,
 * reads the line from the CursorProvider and turns the pending character into a chunk of text
 * starting at the anchor. The current CompletionState decides what each step does, and ActiveState
 * searches CompletionProvider and sends the ranked group back through forwardCompletions. The
 * state classes in this package share this object's fields directly, and the three synchronized
 * entry points serialize input against refresh.
 */
package com.valmenex.terminal.completion;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.KeyEncoder;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.CellCodec;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;

public class CompletionController {

    /* states */
    private CompletionState idleState = new IdleState(this);
    private CompletionState activeState = new ActiveState(this);
    private CompletionState dismissState = new DismissState(this);
    /**
     * Current state; starts idle and is swapped only through setState by the states themselves.
     */
    private CompletionState state = idleState;
    /* end of states */

    private CompletionListener listener;
    PositionProvider positionProvider;
    private CursorProvider buffer;
    /**
     * Last cursor offset seen in the line; -1 until the first input, which makes collectTyped
     * return an empty string.
     */
    private AtomicInteger cursorPos = new AtomicInteger(-1);
    /**
     * Counts updates skipped while the cursor moves back inside the chunk.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Cell index in the current line where the chunk being completed starts; null when no
     * completion is active. completeWith may move it back to where a longer matched root begins.
     */
    Integer anchor = null;
    /**
     * Groups shown so far, newest last; a backspace pops the newest.
     */
    LinkedList<CompletionGroup> groups = new LinkedList<CompletionGroup>();
    /**
     * Snapshot of the line from the anchor (or 0) to the cursor at the last update; locate diffs
     * each new snapshot against it.
     */
    CharSequence typed = "";
    /**
     * Last character received and not yet handled; update needs it non-null, which refresh checks
     * first.
     */
    Character pendingChar = null;

    /**
     * Returns the index after the nearest space at or before start, or start itself when there is
     * none or start is that space. Example: "ls foo" from 5 finds the space at 2 and returns 3.
     * start must be a valid index into text.
     */
    int findWordStart(CharSequence text, int start) {
        boolean found = false;
        int i;
        for (i = start; i >= 0; i--) {
            if (text.charAt(i) == ' ') {
                found = true;
                break;
            }
        }
        return found && i + 1 <= start ? i + 1 : start;
    }

    /**
     * locate chunk to match completions
     */
    private int locate(CharSequence text) {
        // Normally the chunk starts where the new snapshot first differs from typed, e.g. typed
        // "gi" and text "git" give 2. Only when typed is empty, or unchanged while a char is
        // pending, is the cell before the cursor used instead, and only if it equals pendingChar.
        int chunkStart = StringUtils.indexOfDifference(typed, text);
        Integer localCursorPos = null;
        if(cursorPos != null) {
            localCursorPos = cursorPos.get();
        }
        return
            (!TextUtils.isEmpty(typed) && (chunkStart != -1 || pendingChar == null))
                || localCursorPos == null ||
                localCursorPos < 0
                || localCursorPos < 0
                || text.length() <= 0
                || localCursorPos > text.length()
                || !((Character)text.charAt(localCursorPos - 1)).equals(pendingChar)
                ? chunkStart
                    // use the last character as the beginning of the chunk (no anchor)
                    : localCursorPos - 1;
    }

    /**
     * Walks backward from the anchor cell and from the item's offset in its root, comparing chars.
     * Returns the offset, the count of chars to prepend, on a full match (running past cell 0
     * still counts), and -1 on a mismatch or an anchor past the line. Example: sub-item "commit"
     * of "git commit" (offset 4) needs cells anchor-4 to anchor to read "git c".
     */
    private int countMatched(long[] cells, CompletionItem completion) {
        int i = anchor, j = completion.getOffset();
        boolean pass = true;
        String text = completion.root().toString();

        while (j >= 0 && pass && i >= 0) {
            char ch = text.charAt(j);
            if(i >= cells.length) return -1;
            pass = ch == CellCodec.getChar(cells[i]);
            if (pass) {
                i--;
                j--;
            }
        }
        return pass ? completion.getOffset() : -1;
    }

    /**
     * Prepends count cells found before the anchor, nearest first; past cell 0 the index stays at
     * 0, repeating that cell. Example: anchor 4, count 4 and pre "c" give cells 0 to 3 followed by
     * "c".
     */
    private String prependChars(long[] cells, String pre, int count) {
        int lastAnchor = anchor;
        StringBuilder strbuf = new StringBuilder(pre);
        for (int i = 0; i < count; i++) {
            if (--lastAnchor < 0) {
                lastAnchor = 0;
            }
            strbuf.insert(0, CellCodec.getChar(cells[lastAnchor]));
        }
        return strbuf.toString();
    }

    boolean isAtEnd(int offset) {
        Integer pos = null;
        if(cursorPos != null) {
            pos = cursorPos.get();
        }
        // With anchor 3 and cursor 7, only offset 3 is at the end.
        return pos != null && anchor != null && offset == pos - anchor - 1;
    }

    boolean isAfterAnchor(int cursorPos) {
        return anchor != null && cursorPos > anchor;
    }

    /**
     * The trigger is the pending char appearing at the chunk start; empty text or an out-of-range
     * start is no trigger.
     */
    boolean hasTriggerAt(CharSequence text, int chunkStart) {
        if(text == null || text.length() == 0 || text.length() <= chunkStart) {
            return false;
        }
        char lastChar = text.charAt(chunkStart);
        return pendingChar != null && pendingChar.equals(lastChar);
    }

    /**
     * Reads pendingChar without a null check, so it must be set; true when it is the encoded
     * backspace and the stored cursor is exactly one past cursorPos.
     */
    boolean isBackspaceAt(int cursorPos) {
        Integer pos = null;
        if(this.cursorPos != null) {
            pos = this.cursorPos.get();
        }
        return pendingChar.equals(KeyEncoder.encode(TerminalKey.Key_BackSpace)[0]) && pos != null && pos - cursorPos == 1;
    }

    /**
     * Only DismissState reacts, returning to active and notifying close; the other states ignore
     * it.
     */
    public void restart() {
        state.onDeactivate();
    }

    /**
     * Reached only from refresh after hasPendingChar, so the unboxing of pendingChar below cannot
     * see null.
     */
    private void update() {
        int cursorPos = buffer.getCursorOffset();
        long[] rawText = buffer.getCurrentLine();

        // Any ISO control char, not just backspace, goes to onBackspace.
        if(Character.isISOControl(pendingChar)) {
            state.onBackspace(cursorPos, rawText);
        } else if(this.cursorPos.get() > cursorPos && anchor != null
                && anchor < cursorPos && pendingCount.incrementAndGet() < 3) {
            // request terminal buffer only after 3 iterations
        } else {
            // A cursor that moved back inside the chunk is ignored for two refreshes; the third
            // goes through and resets the counter.
            pendingCount.set(0);

            setCursor(cursorPos);
            // Indexes into this text are relative to the anchor, or absolute cell indexes while no
            // anchor is set, which lets IdleState.trimPrefix store its word start as the anchor.
            CharSequence response = collectTyped(rawText);
            int chunkStart = -1;
            try {
                chunkStart = locate(response);
            } catch (StringIndexOutOfBoundsException ex) {
                Crashlytics.logException(ex);
            }
            // No trigger: ActiveState resets, IdleState does nothing.
            if (chunkStart < 0 || !hasTriggerAt(response, chunkStart)) {
                state.onActivate();
            } else {
                if(state.isAccepted(chunkStart)) {
                    // In idle this may set the anchor and switch to ActiveState.
                    CharSequence chunk = state.trimPrefix(chunkStart, response);
                    pendingChar = null;
                    if(anchor != null && anchor >= 0) {
                        // cursorPos is the fresh buffer offset; false means the state reset, so
                        // typed is not refreshed.
                        if(!state.onComplete(cursorPos, rawText, chunk)) {
                            return;
                        }
                    } else {
                        // Reached when idle saw a pending space, so no anchor was set.
                        state.onActivate();
                    }
                }
            }

            // Stored for the next diff in locate.
            typed = collectTyped(rawText);
        }
    }

    /**
     * Cells past the end of rawText are skipped, so a short line yields a shorter string; an end
     * at or before the start yields an empty one.
     */
    CharSequence collectTyped(long[] rawText) {
        StringBuilder typed;
        typed = new StringBuilder();
        if (anchor != null || cursorPos != null) {
            Integer start = anchor;
            if(start == null || start < 0) {
                start = 0;
            }
            Integer end = null;
            if(cursorPos != null) {
                end = cursorPos.get();
            }
            if (end != null && end > start) {
                for (int i = start; i < end; i++) {
                    if(rawText.length > i) {
                        typed.append(CellCodec.getChar(rawText[i]));
                    }
                }
            }
        }
        return typed;
    }

    /**
     * extends the prefix with the best matching preceding text and forwards the ranked completions
     */
    String completeWith(String prefix, Set<CompletionItem> completions,
                                List<CompletionItem> source, long[] rawText) {
        // A completion that matched further back raises maxMatched, but weaker ones added earlier
        // stay in candidates. Offset 0 items count as 0 and are kept only while nothing has
        // matched further back; -1 results are never kept.
        List<CompletionItem> candidates = new ArrayList<CompletionItem>(completions.size());
        int maxMatched = 0;
        for (CompletionItem completion : completions) {
            int matched = 0;
            if (completion.getOffset() > 0) {
                matched = countMatched(rawText, completion);
            }
            if (matched >= maxMatched) {
                candidates.add(completion);
                if (maxMatched < matched) {
                    maxMatched = matched;
                }
            }
        }
        // Extends the prefix and moves the anchor back by the same count; e.g. "c" with 4 matched
        // becomes "git c" and anchor 4 becomes 0.
        if (maxMatched > 0) {
            prefix = prependChars(rawText, prefix, maxMatched);
            anchor -= maxMatched;
        }
        CompletionProvider completionProvider = CompletionProvider.getInstance();
        List<CompletionItem> ranked = completionProvider.rankCompletions(candidates, prefix, source);
        forwardCompletions(ranked, prefix);
        return prefix;
    }

    public void setPositionProvider(PositionProvider provider) {
        this.positionProvider = provider;
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public void setBuffer(CursorProvider buffer) {
        this.buffer = buffer;
    }

    public void forwardCompletions(List<CompletionItem> completions, String text) {
        state.onCompletions(completions, text);
    }

    /**
     * A control char in text resets the state before onText runs.
     */
    public synchronized void handleText(char[] text, int cursorPosition) {
        state.onInput(text);
        state.onText(text, cursorPosition);
    }

    public synchronized boolean handleChar(char ch, int cursorPosition) {
        return state.onChar(ch, cursorPosition);
    }

    /**
     * Runs update only when matching is possible and a char is waiting; in ActiveState the
     * hasMatches check itself may switch to idle.
     */
    public synchronized void refresh() {
        if(state.hasMatches() && state.hasPendingChar()) {
            update();
        }
    }

    void setState(CompletionState state) {
        this.state = state;
    }

    void notifyListener(CompletionGroup group) {
        if(listener != null) {
            listener.onGroup(group);
        }
    }

    void notifyClose() {
        if(listener != null) {
            listener.onClose();
        }
    }

    void setCursor(int cursorPos) {
        this.cursorPos.set(cursorPos);
    }

    /**
     * Full reset through the current state, which also notifies close.
     */
    public void clear() {
        state.reset();
    }

    public void clearGroups() {
        groups.clear();
    }

    public CompletionState getIdleState() {
        return idleState;
    }

    CompletionState getActiveState() {
        return activeState;
    }

    CompletionState getDismissState() {
        return dismissState;
    }


    public interface CompletionListener {

        void onGroup(CompletionGroup group);

        void onClose();

    }

    public interface PositionProvider {

        int getPosition();

    }

}
