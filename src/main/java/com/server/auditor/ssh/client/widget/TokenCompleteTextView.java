/*
 * Keeps a list of objects as the real contents of a text field and redraws the text from that list
 * after each change. Completion reads the typed text back by splitting on commas. It reuses any
 * object whose toString matches a title, asks the subclass for the rest, and then replaces the
 * list. In Delete mode a tap finds the comma-separated token under the finger and removes the
 * object whose toString matches it.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field holding a list of objects, shown as comma-separated tokens on a grey background.
 * Completion turns the typed titles into objects (a known object keeps its place, a new title goes
 * through defaultObject); with the Delete click style a tap on a token removes it.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        None, Delete
    }

    /**
     * The source of truth; showObjects rebuilds the visible text from it, so the order here is the
     * order shown.
     */
    private final List<Object> objects = new ArrayList<>();
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
    }

    /** The object a typed title stands for. */
    protected abstract Object defaultObject(String text);

    /** Whether the same title may stand in the field twice. */
    public void setTokenOption(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public void setTokenClickStyle(TokenClickStyle tokenClickStyle) {
        this.tokenClickStyle = tokenClickStyle;
    }

    public List<Object> getObjects() {
        // A copy, so callers cannot change the field's list without it being redrawn.
        return new ArrayList<>(objects);
    }

    public void addObject(Object object) {
        objects.add(object);
        showObjects();
    }

    public void removeObject(Object object) {
        objects.remove(object);
        showObjects();
    }

    @Override
    public void performCompletion() {
        List<Object> typed = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (String token : getText().toString().split(",")) {
            String title = token.trim();
            // Blank pieces, such as the one after the trailing ", ", are skipped; with duplicates
            // off, a title already taken is dropped.
            if (title.isEmpty() || (!allowDuplicates && titles.contains(title))) {
                continue;
            }
            Object found = null;
            // Picks the first object whose text equals the title; later matches leave found
            // unchanged.
            for (Object object : objects) {
                found = found == null && object.toString().equals(title) ? object : found;
            }
            // For example, with objects [web] and typed text "web, db", web is reused and db comes
            // from defaultObject.
            typed.add(found != null ? found : defaultObject(title));
            titles.add(title);
        }
        objects.clear();
        objects.addAll(typed);
        showObjects();
    }

    private void showObjects() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Object object : objects) {
            int start = text.length();
            text.append(object.toString());
            text.setSpan(new BackgroundColorSpan(Color.LTGRAY), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(", ");
        }
        setText(text);
        setSelection(text.length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tokenClickStyle == TokenClickStyle.Delete && event.getAction() == MotionEvent.ACTION_UP) {
            String text = getText().toString();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            String[] tokens = text.split(",", -1);
            // Counts the commas before the touch offset: in "a, b, " an offset of 4 gives "a, b",
            // which splits into two pieces, so the index is 1 and the token is "b".
            int index = text.substring(0, Math.min(offset, text.length())).split(",", -1).length - 1;
            // Iterates over a copy because removeObject changes the list.
            for (Object object : getObjects()) {
                if (index < tokens.length && object.toString().equals(tokens[index].trim())) {
                    removeObject(object);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
