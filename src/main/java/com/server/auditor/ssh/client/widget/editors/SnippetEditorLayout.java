/*
 * Host-editor row for choosing a startup snippet, shown by its title, with attach and detach
 * buttons that flip between each other. One click listener sends row and attach clicks to
 * SnippetChooserFragment; its selection stores the snippet and pops the back stack, while detach
 * clears it. The ConnectionProperties passed to setConfig hold the chosen snippet and must be set
 * before use. setFragmentManagerAndGroup supplies the fragment manager and, optionally, a group
 * whose configured snippet is shown as a hint when the host has none.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.fragments.snippets.SnippetChooserFragment;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class SnippetEditorLayout extends ConstraintLayout {
    private ConstraintLayout rootLayout;
    private ConstraintLayout snippetLayout;
    private TextView snippetTextView;
    private RelativeLayout flipLayout;
    private ImageButton attachButton;
    private ImageButton detachButton;
    private FragmentManager fragmentManager;
    private GroupDBModel group;
    private ConnectionProperties properties;
    private final Context context;

    public SnippetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * With animation, this flips the buttons, reversed when the snippet is cleared. Without
     * animation, only a non-null snippet switches to the detach button.
     */
    private void animateSnippetState(SnippetItem snippet, boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (snippet == null) {
                flipAnimation.reverse();
            }
            flipLayout.startAnimation(flipAnimation);
        } else {
            if (snippet != null) {
                attachButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initViews() {
        rootLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.snippet_editor_item_layout, this);
        // The row is shown only when the feature is both available and enabled; otherwise it stays
        // GONE.
        if (AppSettings.getInstance().isFeatureAvailable() && AppSettings.getInstance().isFeatureEnabled()) {
            rootLayout.setVisibility(View.VISIBLE);
        } else {
            rootLayout.setVisibility(View.GONE);
        }
        snippetLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ssh_snippet_layout);
        snippetTextView = (TextView) rootLayout.findViewById(R.id.ssh_snippet_text_view);
        flipLayout = (RelativeLayout) rootLayout.findViewById(R.id.ssh_flip_animation_snippet_layout);
        attachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_attach_snippet_button);
        detachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_detach_snippet_button);
        SnippetButtonClickListener listener = new SnippetButtonClickListener();
        snippetLayout.setOnClickListener(listener);
        attachButton.setOnClickListener(listener);
        detachButton.setOnClickListener(listener);
    }

    private void loadMergeSnippet() {
        // Requires group. The group's startup snippet goes through setMergeStartupSnippet, so it
        // appears only as a hint.
        SnippetItem snippet = HostConfigurator.getGroupConfig(group.getIdInDatabase()).getStartupSnippet();
        setMergeStartupSnippet(snippet);
    }

    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void openSnippetChooser() {
        SnippetChooserFragment chooserFragment = new SnippetChooserFragment();
        // The picked snippet is stored in non-hint mode with animation, then the chooser is popped
        // to return to the editor.
        chooserFragment.setSelectionListener(new CharsetPicker.CharsetSelectionListener<SnippetItem>() {
            @Override
            public void onSelected(SnippetItem charset) {
                setStartupSnippet(charset, false, true);
                fragmentManager.popBackStack();
            }
        });

        // Replaces content_frame and adds a back-stack entry, which the popBackStack in the
        // listener above undoes.
        fragmentManager.beginTransaction().replace(R.id.content_frame, chooserFragment).addToBackStack(null).commit();
    }

    /**
     * Any ConnectionProperties subtype is accepted. The reference is kept as given, so later
     * snippet changes here write straight into the caller's object.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        this.properties = config;
    }

    public void setMergeStartupSnippet(SnippetItem snippet) {
        // Shows the inherited snippet as a hint only when the edited properties have no startup
        // snippet; properties must already be set.
        if (properties.getStartupSnippet() == null &&
                (properties == null || properties.getStartupSnippet() == null)) {
            setStartupSnippet(snippet, true, false);
        }
    }

    /**
     * With isHint and a snippet, only its title is set as the hint. Otherwise the hint is cleared,
     * a non-hint call stores the snippet in properties, the text shows the title or is emptied,
     * and the buttons update. A hint call with null therefore just clears the field.
     */
    public void setStartupSnippet(SnippetItem snippet, boolean isHint, boolean animate) {
        if (isHint && snippet != null) {
            snippetTextView.setHint(snippet.getTitle());
        } else {
            snippetTextView.setHint("");
            if (!isHint) {
                properties.setStartupSnippet(snippet);
            }
            if (snippet != null) {
                snippetTextView.setText(snippet.getTitle());
                snippetTextView.setTag(snippet);
            } else {
                snippetTextView.setText("");
            }
            animateSnippetState(snippet, animate);
        }
    }


    private class SnippetButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ssh_snippet_layout:
                case R.id.ssh_attach_snippet_button:
                    openSnippetChooser();
                    break;
                case R.id.ssh_detach_snippet_button:
                    // Clears the stored snippet, then, for a group-backed editor, shows the
                    // group's snippet as the hint.
                    setStartupSnippet(null, false, true);
                    if (group != null) {
                        loadMergeSnippet();
                    }
                    break;
            }
        }
    }
}
