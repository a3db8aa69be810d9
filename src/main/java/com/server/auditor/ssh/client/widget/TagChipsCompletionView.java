/*
 * A token field for tags. When completion meets a typed title that matches no existing object, it
 * creates a new TagDBModel from that title.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * The tags field of the host editor: a typed title becomes a tag not stored yet.
 */
public class TagChipsCompletionView extends TokenCompleteTextView {

    public TagChipsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object defaultObject(String text) {
        return new TagDBModel(text);
    }
}
