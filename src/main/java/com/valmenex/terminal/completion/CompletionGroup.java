/*
 * Carries one set of completion items shown together, with the chunk text and the anchor they
 * start at; callers set the position and selected index later.
 */
package com.valmenex.terminal.completion;

import java.util.List;

public class CompletionGroup {

    private Integer start;
    /**
     * Linear cell index (row * columns + column) of the cursor when the emulator took the group
     * as its marker.
     */
    private int position;
    private Integer selectedIndex = null;
    private String text;
    private List<CompletionItem> items;

    /**
     * Keeps the given list itself, so the copy ActiveState makes on backspace shares its items
     * with the original group.
     */
    CompletionGroup(Integer start, String text, List<CompletionItem> items) {
        this.start = start;
        this.text = text;
        this.items = items;
    }

    public Integer getStart() {
        return start;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelectedIndex(Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    public String getText() {
        return text;
    }

    public List<CompletionItem> getItems() {
        return items;
    }
}
