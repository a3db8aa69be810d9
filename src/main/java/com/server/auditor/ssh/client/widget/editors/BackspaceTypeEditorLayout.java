/*
 * Edits a host's backspace-type flag through a checkbox inside a clickable row. A click anywhere
 * on the row toggles the checkbox. Every checked change, whether from the row, the box itself or
 * an outside call, goes through setBackspaceType, which writes into the shared HostEditModel.
 * setHostEditModel must therefore be called before the checkbox can change state, including before
 * the first setBackspaceType.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditModel;

public class BackspaceTypeEditorLayout extends LinearLayout {
    private final Context context;
    private View rootView;
    private HostEditModel hostEditModel;
    private CheckBox backspaceCheckBox;

    public BackspaceTypeEditorLayout(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public BackspaceTypeEditorLayout(final Context context,
                                     final AttributeSet attrs,
                                     final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        this.rootView = LayoutInflater.from(this.context)
                .inflate(R.layout.backspace_type_editor_item_layout, this);
        LinearLayout backspaceTypeLayout = (LinearLayout) rootView.findViewById(R.id.backspace_type_layout);

        backspaceCheckBox = (CheckBox) rootView.findViewById(R.id.backspace_type_value);
        backspaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This re-enters setBackspaceType. The inner setChecked passes the value the box
                // already holds, so the listener does not fire again and the recursion stops after
                // one level.
                setBackspaceType(isChecked);
            }
        });
        backspaceTypeLayout.setOnClickListener(getLayoutClickListener());
    }

    @NonNull
    private OnClickListener getLayoutClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the box goes through the checked-change listener, so a row click
                // updates the model as well.
                backspaceCheckBox.setChecked(!backspaceCheckBox.isChecked());
            }
        };
    }

    public void setBackspaceType(Boolean backspaceType) {
        // A null argument is displayed as unchecked, but the model receives the argument exactly
        // as given, including null.
        backspaceCheckBox.setChecked(backspaceType != null && backspaceType);
        hostEditModel.backspaceType = backspaceType;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

}
