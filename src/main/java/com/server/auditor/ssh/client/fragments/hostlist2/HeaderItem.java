/*
 * List row used as a section header. Its title is built once in the constructor from the header
 * text, with the part after the prefix in italics. It matches every filter and has no connection
 * or icon.
 */
package com.server.auditor.ssh.client.fragments.hostlist2;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.utils.TextFormatter;
import com.server.auditor.ssh.client.models.connections.Connection;

class HeaderItem extends ListItem {

    private final String text;

    HeaderItem(String header, int type, String prefix) {
        super(type, "");
        Spannable spannable = new SpannableString(header);
        // For example, header "Tag: work" with prefix "Tag: " puts "work" in italics. A header
        // that does not start with the prefix gets no italics.
        if (header.startsWith(prefix)) {
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), prefix.length(), header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setTitle(TextFormatter.highlight(new String[]{prefix}, "", 1, spannable));
        // getDisplayText returns this prefix, not the full header.
        this.text = prefix;
    }

    @NonNull
    @Override
    public CharSequence formatTitle(String[] pattern) {
        // The pattern is ignored, and the title built in the constructor is returned.
        return getTitle();
    }

    @NonNull
    @Override
    public CharSequence formatSubtitle(String[] pattern, boolean useMonospaceFont) {
        return "";
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Because it always matches, a header stays visible whatever the filter is.
        return true;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Nullable
    @Override
    public OsIconFactory getTheme() {
        return null;
    }

    @Nullable
    @Override
    public Connection getConnection() {
        return null;
    }

    @NonNull
    @Override
    public String getDisplayText() {
        return text;
    }
}
