/*
 * Represents a completion candidate that is either a root holding its own text, usage count,
 * origin and ident, or a sub-item viewing a suffix of a root's text by offset and span. Sub-items
 * come from findSubItems and read their text and ident through the root, so many candidates share
 * one string. As a CharSequence, each item exposes just its own span.
 */
package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompletionItem implements CharSequence {

    private CompletionItem parent = null;
    private int offset = 0;
    private Long ident = null;
    private Long origin = null;
    private String text;
    private int span;
    private int count;

    /**
     * Orders by count, highest first, then by text, so ranking lists the most used completions
     * first.
     */
    static Comparator<CompletionItem> countComparator() {
        return new Comparator<CompletionItem>() {
            @Override
            public int compare(CompletionItem o1, CompletionItem o2) {
                int result;
                if (o1 == o2) {
                    result = 0;
                } else {
                    result = -Integer.valueOf(o1.getCount()).compareTo(o2.getCount());
                    if (result == 0) {
                        result = o1.toString().compareTo(o2.toString());
                    }
                }
                return result;
            }
        };
    }

    public CompletionItem(String text, int count) {
        this(null, text, count);
    }

    public CompletionItem(String text, int count, Long ident) {
        this(text, count);
        this.ident = ident;
    }

    CompletionItem(Long origin, String text, int count, Long ident) {
        this(text, count, ident);
        this.origin = origin;
    }

    public CompletionItem(Long origin, String text, int count) {
        this.origin = origin;
        this.text = text;
        this.count = count;
        offset = 0;
        span = this.text.length();
        parent = null;
    }

    /**
     * Sub-items leave text and origin null, so their hashCode is 0 and getOrigin returns null;
     * count is copied once from the parent.
     */
    private CompletionItem(CompletionItem parent, int offset, int span) {
        this.parent = parent;
        this.offset = offset;
        this.span = span;
        this.count = parent.getCount();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Each regex match yields a sub-item from the match end to the end of the trimmed root text; a
     * match ending at the end adds nothing, and texts over 1024 chars give none. Example: "git
     * commit -m" with pattern " " gives "commit -m" (offset 4) and "-m" (offset 11).
     */
    public List<CompletionItem> findSubItems(Pattern pattern) {
        List<CompletionItem> subItems = new ArrayList<CompletionItem>();
        String text = root().toString().trim();
        int len = text.length();
        if(len > 1024) {
            return subItems; // filter large texts
        }
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            if(len > m.end()) {
                subItems.add(new CompletionItem(this, m.end(), len - m.end()));
            }
        }
        return subItems;
    }

    /**
     * An item equal to the prefix counts only when it carries an ident.
     */
    boolean isCompletionOf(String prefix) {
        String value = toString();
        return value.startsWith(prefix) && (getIdent() != null || !value.equals(prefix));
    }

    void incrementCount() {
        count++;
    }

    int getCount() {
        return count;
    }

    @Override
    public char charAt(int i) {
        return toString().charAt(i);
    }

    CompletionItem root() {
        return parent != null ? parent.root() : this;
    }

    public boolean hasIdent() {
        return root().ident != null;
    }

    public Long getIdent() {
        return root().ident;
    }

    public Long getOrigin() {
        return origin;
    }

    @Override
    public int length() {
        return span;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().substring(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompletionItem that = (CompletionItem) o;

        // Idents must agree when either side has one; then offset, span and root text must match,
        // and for roots their own text too.
        if (getIdent() != null && !getIdent().equals(that.getIdent()) || that.getIdent() != null && !that.getIdent().equals(getIdent())) {
            return false;
        }
        if (offset != that.offset || span != that.span) {
            return false;
        }
        if (!root().text.equals(that.root().text)) {
            return false;
        }
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        // Only the own text is hashed, so all sub-items hash to 0 and are told apart by equals.
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public String toString() {
        String rootText = root().text;
        return rootText.substring(offset, offset + span);
    }
}
