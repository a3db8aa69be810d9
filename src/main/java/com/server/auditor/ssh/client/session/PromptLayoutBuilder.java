/*
 * Collects six visibility flags through chained setters and applies them all at once in build, so
 * the same inflated layout can serve different kinds of prompt.
 */
package com.server.auditor.ssh.client.session;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Shows the parts of a login prompt page that one prompt needs and hides the others.
 */
class PromptLayoutBuilder {

    private final View layout;
    /**
     * Every flag starts false, so a part not turned on before build is hidden.
     */
    private boolean hostname;
    private boolean message;
    private boolean input;
    private boolean checkbox;
    private boolean keyLabel;
    private boolean identityList;

    PromptLayoutBuilder(View layout) {
        this.layout = layout;
    }

    PromptLayoutBuilder showHostname(boolean show) {
        hostname = show;
        return this;
    }

    PromptLayoutBuilder showMessage(boolean show) {
        message = show;
        return this;
    }

    PromptLayoutBuilder showInput(boolean show) {
        input = show;
        return this;
    }

    PromptLayoutBuilder showCheckbox(boolean show) {
        checkbox = show;
        return this;
    }

    PromptLayoutBuilder showKeyLabel(boolean show) {
        keyLabel = show;
        return this;
    }

    PromptLayoutBuilder showIdentityList(boolean show) {
        identityList = show;
        return this;
    }

    /**
     * @return the page, with only the chosen parts visible
     */
    View build() {
        // All six parts are set on every build, so reusing the layout for another prompt also
        // hides what the previous one showed.
        show(R.id.hostname_text_view, hostname);
        show(R.id.keyboard_interactive_message, message);
        show(R.id.authPromptEditTextLayout, input);
        show(R.id.checkbox_layout, checkbox);
        show(R.id.keyTextView, keyLabel);
        show(R.id.identity_list_view, identityList);
        return layout;
    }

    private void show(int id, boolean show) {
        // GONE rather than INVISIBLE, so hidden parts take no space; each id must be present in
        // the layout, or findViewById returns null.
        layout.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
