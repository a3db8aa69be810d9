package com.valmenex.terminal.completion;

import java.util.List;

/**
 * A set of suggestions shown together, tied to the anchor where the chunk starts.
 */
public class CompletionGroup {

    private Integer start;
    /**
     * Null means no suggestion is selected yet.
     */
    private Integer selectedIndex = null;
    private String text;
    private List<CompletionItem> items;

    CompletionGroup(Integer start, String text, List<CompletionItem> items) {
        this.start = start;
        this.text = text;
        this.items = items;
    }

    public Integer getStart() {
        return start;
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
