/*
 * Drives a single reused AlertDialog through an SSH, Mosh or Telnet connection flow. A ViewFlipper
 * in the inflated root view switches between panes for choosing the connection type, entering a
 * username, password, keyboard-interactive answer or key passphrase, confirming a host
 * fingerprint, viewing the log, and an empty connected state. Each public request or show method
 * sets the state text and pane, shows the dialog, and wires the buttons to a UserInputCallback;
 * some prompts also save the entry through CredentialStore. setDialogInfo must run before any
 * prompt because every prompt reads dialogInfo. showDialog must run before setButtons because it
 * assigns the button fields. Activity lifecycle events add and remove a global layout listener.
 */
package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.analytics.ConnectionFlowDialogTracker;

public class SshUserInfoViewManager implements LifecycleObserver {
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // The keyboard action key acts like pressing the custom positive button, so the same
            // validation and callback run. It assumes showDialog has already assigned
            // positiveButton. A hardware Enter sends the action on key down and again on key up,
            // and only the first one counts.
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Keyboard actions are routed through the button rather than a direct callback, so
                // whichever OK listener setButtons installed last handles them.
                positiveButton.performClick();
            }
            // Returning true for every event, including the ignored key up, marks the action as
            // consumed, so the field's default editor action handling does not run.
            return true;
        }
    };
    /**
     * Created once in the constructor and shown again by each prompt, so listeners and cancel
     * settings carry over from one prompt to the next unless replaced.
     */
    private AlertDialog dialog;
    /**
     * Holds every pane of the flipper; all view lookups in this class start from it.
     */
    private View rootView;
    private ProgressBar progressBar;
    private ViewFlipper flipper;
    private TextView stateText;
    /**
     * A styled button added to the dialog's button bar by showDialog. It stays null until the
     * first showDialog, so setButtons and the editor action listener must not run before that.
     */
    private Button positiveButton;
    /**
     * The dialog's own negative button, fetched again on every showDialog.
     */
    private Button negativeButton;
    /**
     * The edit field set up most recently, handed to DialogUtils.hideKeyboard by
     * updateSaveOptions; it is null until a username or password field has been set up.
     */
    private View currentPromptView;
    private AppCompatActivity activity;
    private DialogInfo dialogInfo;
    /**
     * Grows with every appendLog call, even while the log pane is hidden, so showConnecting can
     * later display the whole history.
     */
    private String logText = "";
    /**
     * Shown or hidden by the global layout listener registered in resume.
     */
    private View invisibleView;
    /**
     * Non-null only between resume and pause, which keeps resume from registering a second
     * listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * Assigned by setupIdentityList, which showUsernamePrompt calls before the dialog is shown and
     * before the field's text watcher can fire.
     */
    private RecyclerView identityListView;
    private IdentityListAdapter identityAdapter;
    /**
     * Set by each public request method and returned by getCurrentDialogName; showConnectionFailed
     * and the connecting methods leave it unchanged.
     */
    private String currentDialogName = "";

    public SshUserInfoViewManager(final AppCompatActivity activity,
                           LayoutInflater inflater) {
        this.activity = activity;
        // The root is inflated without a parent because the dialog becomes its container in
        // createDialog.
        rootView = inflater.inflate(R.layout.connection_flow_dialog, null);
        // Registering as an observer makes resume and pause follow the activity, which adds and
        // removes the keyboard layout listener.
        this.activity.getLifecycle().addObserver(this);
        ConnectionFlowDialogTracker.trackViewClicks(rootView);
        // Called after rootView is inflated because createDialog installs rootView as the dialog
        // content. The dialog is created here but not shown.
        createDialog();

        progressBar = rootView.findViewById(R.id.progress);
        // Both drawables are tinted because the bar switches between determinate and indeterminate
        // mode through setIndeterminate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Tint the progress drawables on pre-Lollipop devices
            progressBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(SshUserInfoViewManager.this.activity, R.color.accent_dark), android.graphics.PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(SshUserInfoViewManager.this.activity, R.color.accent_dark), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        flipper = rootView.findViewById(R.id.flipper);
        stateText = rootView.findViewById(R.id.state);

        invisibleView = rootView.findViewById(R.id.invisible_view);
    }

    /**
     * A null string resource hides the button; a non-null one shows it with that text. Any button
     * constant other than BUTTON_POSITIVE affects the negative button.
     */
    private void setButtonText(int dialogButton, Integer idStringRes) {
        if (idStringRes == null) {
            if (dialogButton == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        } else {
            if (dialogButton == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(idStringRes);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(idStringRes);
            }
        }
    }

    private void bindConnectionInfo(View connectionLayout) {
        TextView sshTextView = connectionLayout.findViewById(R.id.ssh_info_text_view);
        TextView telnetTextView = connectionLayout.findViewById(R.id.telnet_info_text_view);

        String hostname = dialogInfo.connection.getAlias();
        // The alias is preferred; an empty or null alias falls back to the raw host.
        if (TextUtils.isEmpty(hostname)) {
            hostname = dialogInfo.connection.getHost();
        }

        String sshInfo = activity.getString(R.string.ssh_);
        SshProperties sshProperties = dialogInfo.connection.getSshProperties();
        if (sshProperties != null) {
            if (sshProperties.isUseMosh()) {
                sshInfo = activity.getString(R.string.mosh_);
            }
            String username = sshProperties.getUser();
            if (!TextUtils.isEmpty(username)) {
                username += "@";
                // Formatting with %s adds nothing here; the username with its trailing @ is simply
                // appended.
                sshInfo = sshInfo.concat(String.format("%s", username));
            }
            int port = sshProperties.getPortOrDefaultValue();
            sshInfo = sshInfo.concat(hostname).concat(" -p ").concat(String.valueOf(port));
        } else {
            sshInfo = sshInfo.concat(String.format("%s -p 22", hostname));
        }
        sshTextView.setText(sshInfo);

        String telnetInfo = activity.getString(R.string.telnet_);
        TelnetProperties telnetProperties = dialogInfo.connection.getTelnetProperties();
        if (telnetProperties != null) {
            // A login flag is added only when the Telnet identity has a non-empty username, for
            // example the telnet_ prefix followed by -l admin and the hostname.
            if (telnetProperties.getIdentity() != null && !TextUtils.isEmpty(telnetProperties.getIdentity().getUsername())) {
                telnetInfo += String.format(" -l %s ", telnetProperties.getIdentity().getUsername());
            }
        }
        telnetInfo = telnetInfo + hostname;

        // The port is appended only when Telnet properties exist. A null or zero port is shown as
        // 23, so host example.org with port 0 ends in example.org 23.
        if (telnetProperties != null) {
            String port = "23";
            if (telnetProperties.getPort() != null && telnetProperties.getPort() != 0) {
                port = Integer.toString(telnetProperties.getPort());
            }
            telnetInfo += String.format(" %s", port);
        }
        telnetTextView.setText(telnetInfo);
    }

    /**
     * Shared by the password and keyboard-interactive flows; promptView is the pane built by
     * inflatePasswordView or showKeyboardInteractivePrompt, and this method makes it the visible
     * flipper child.
     */
    private void showPasswordPrompt(final View promptView, final SshUserInfoActivity.UserInputCallback<String> callback) {
        flipper.setDisplayedChild(flipper.indexOfChild(promptView));

        final MaterialEditText editText = setupPasswordField(promptView);
        final TextInputLayout layout = setupPasswordLayout(promptView);

        editText.setEnabled(true);
        editText.setHint(activity.getString(R.string.prompt_password));
        editText.setFloatingLabelText(activity.getString(R.string.prompt_password));

        // Must come before setButtons below, because showDialog assigns positiveButton and
        // negativeButton.
        showDialog(editText);

        final View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = editText.getText().toString();

                // An empty entry only sets an error and keeps the dialog open. A non-empty one
                // locks the field and the visibility toggle before calling back, so the entry
                // cannot change while the connection continues.
                if (!TextUtils.isEmpty(password)) {
                    editText.setEnabled(false);
                    layout.setPasswordVisibilityToggleEnabled(false);
                    callback.onResult(password);

                    // The password is saved after the callback, and only when the checkbox row is
                    // visible and ticked, as isSaveChecked requires.
                    boolean passwordSaved = isSaveChecked(promptView);
                    if (passwordSaved) {
                        CredentialStore.savePassword(dialogInfo.connection, dialogInfo.credentials, password);
                    }
                    // The tracker records the save choice whether or not the password was saved.
                    ConnectionFlowDialogTracker.logPasswordSaved(passwordSaved);
                } else {
                    editText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setButtons(R.string.ok, R.string.cancel, okClickListener, cancelClickListener);
    }

    private void showDialog(@Nullable EditText editText) {
        // The buttons are looked up after show() because AlertDialog creates its button views only
        // once it has been shown.
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Button defaultPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        defaultPositiveButton.setVisibility(View.GONE);

        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.accent));

        // The custom positive button is placed in the same bar as the negative button.
        ViewGroup buttonParent = (ViewGroup) negativeButton.getParent();

        // The default positive button is hidden; a styled one is added once and reused
        Button button = buttonParent.findViewById("custom_positive_button".hashCode());
        // The id comes from a fixed string's hash, so every later call finds the button added the
        // first time instead of adding another one.
        if (button == null) {
            Context context = new ContextThemeWrapper(activity, R.style.buttonAccent);
            positiveButton = new AppCompatButton(context);
            positiveButton.setId("custom_positive_button".hashCode());
            buttonParent.addView(positiveButton);
        } else {
            positiveButton = button;
        }

        // Prompts without an edit field pass null and get no keyboard or focus change.
        if (editText != null) {
            DialogUtils.showKeyboard(activity);
            // The accessibility events are posted so they are sent after the dialog's current
            // layout pass, letting accessibility services announce the focused field.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    /**
     * Authentication details, when present, take precedence over the connection's host and SSH
     * user. An empty username is shown as the literal [user], so host example.org with no user is
     * formatted through host_format as [user] and example.org.
     */
    private void bindHostname(TextView hostnameTextView) {
        String hostname, username;
        if (dialogInfo.authDetails != null) {
            hostname = dialogInfo.authDetails.getHost();
            username = dialogInfo.authDetails.getUsername();
        } else {
            hostname = dialogInfo.connection.getHost();
            username = dialogInfo.connection.getSafeSshProperties().getUser();
        }

        if (TextUtils.isEmpty(username)) {
            username = "[user]";
        }
        hostnameTextView.setText(String
                .format(activity.getString(R.string.host_format), username, hostname));
    }

    /**
     * Both buttons must already exist, which showDialog ensures. Passing null text hides a button,
     * and a null listener clears any click handler left from an earlier prompt.
     */
    private void setButtons(@Nullable Integer posButtonTextId, @Nullable Integer negButtonTextId, View.OnClickListener posCallback, View.OnClickListener negCallback) {
        setButtonText(DialogInterface.BUTTON_POSITIVE, posButtonTextId);
        setButtonText(DialogInterface.BUTTON_NEGATIVE, negButtonTextId);

        positiveButton.setOnClickListener(posCallback);
        negativeButton.setOnClickListener(negCallback);
    }

    /**
     * The fingerprint text from dialogInfo.message is shown in the message pane. Every newline is
     * doubled, so a\nb becomes a\n\nb, which adds a blank line between lines.
     */
    private void showFingerprintPrompt(String fingerprint, final SshUserInfoActivity.UserInputCallback callback) {
        stateText.setText(activity.getString(R.string.requesting_fingerprint));

        View messageLayout = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(messageLayout));

        TextView messageTextView = messageLayout.findViewById(R.id.message);
        messageTextView.setText(fingerprint.replaceAll("\n", "\n\n"));

        showDialog((EditText) null);

        final View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting reports a null result; the callback treats the call itself as
                // confirmation.
                callback.onResult(null);
            }
        };

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setButtons(R.string.connect, R.string.cancel, okClickListener, cancelClickListener);
    }

    /**
     * Configures the password_layout stub with a message row and returns it without switching
     * panes; requestKeyboardInteractive passes the result to showPasswordPrompt, which displays it
     * and collects the answer.
     */
    private View showKeyboardInteractivePrompt(String request) {
        stateText.setText(activity.getString(R.string.keyboard_interactive_request));

        View keyboardInteractiveStub = rootView.findViewById(R.id.password_layout);
        View keyboardInteractiveView = new PromptLayoutBuilder(keyboardInteractiveStub)
                .showHostname(true).showMessage(true).showInput(true).build();

        TextView keyboardInteractiveMessageTextView = keyboardInteractiveView.
                findViewById(R.id.keyboard_interactive_message);
        keyboardInteractiveMessageTextView.setText(request);

        TextView hostnameTextView = keyboardInteractiveView.findViewById(R.id.hostname_text_view);
        bindHostname(hostnameTextView);
        return keyboardInteractiveView;
    }

    /**
     * The returned field is also stored in currentPromptView. The text watcher switches between
     * the identity list and the save checkbox row.
     */
    private MaterialEditText setupUsernameField(final View promptView) {
        final MaterialEditText usernameEditText = promptView.findViewById(R.id.authPromptEditText);
        usernameEditText.setOnEditorActionListener(editorActionListener);
        usernameEditText.setShowClearButton(true);
        final LinearLayout checkboxLayout = promptView.findViewById(R.id.checkbox_layout);
        usernameEditText.setInputType(524288);

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change that inserts exactly one character switches to the checkbox row.
                // For example, typing a into an empty field hides the list.
                if (count == 1) {
                    identityListView.setVisibility(View.GONE);
                    checkboxLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field brings the identity list back and hides the checkbox row, so
                // isSaveChecked then reports false.
                if (TextUtils.isEmpty(s)) {
                    checkboxLayout.setVisibility(View.GONE);
                    identityListView.setVisibility(View.VISIBLE);
                }
            }
        });
        currentPromptView = usernameEditText;
        return usernameEditText;
    }

    /**
     * Unlike the input prompts, this pane can be dismissed by touching outside. The cancel
     * listener hides the keyboard, closes the dialog, finishes the activity with no transition
     * animation and sends an event. disableCancel later replaces this listener.
     */
    private void showConnectionTypePrompt(View.OnClickListener connectionTypeClickListener) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                updateSaveOptions(true, dialogInfo.saveOptionsEnabled);
                dismiss();
                activity.finish();
                activity.overridePendingTransition(0,0);
                dialogInfo.eventSender.send(9, null);
            }
        });
        stateText.setText(activity.getString(R.string.determining_connection_type));

        View connectionTypeLayout = rootView.findViewById(R.id.connection_type_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(connectionTypeLayout));

        ViewGroup sshLayoutContainer = connectionTypeLayout.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayoutContainer = connectionTypeLayout.findViewById(R.id.telnet_layout);
        ViewGroup moshLayoutContainer = connectionTypeLayout.findViewById(R.id.mosh_layout);

        // When Mosh is enabled for the connection, the SSH row is relabelled with the Mosh title.
        if (dialogInfo.connection.getSafeSshProperties().isUseMosh()) {
            TextView sshMoshTextView = sshLayoutContainer.findViewById(R.id.ssh_mosh_text_view);
            sshMoshTextView.setText(R.string.mosh_dialog_title);
        }

        bindConnectionInfo(connectionTypeLayout);

        // One listener serves all three rows, so it has to tell them apart by the clicked view.
        sshLayoutContainer.setOnClickListener(connectionTypeClickListener);
        telnetLayoutContainer.setOnClickListener(connectionTypeClickListener);
        moshLayoutContainer.setOnClickListener(connectionTypeClickListener);

        showDialog((EditText) null);
        // Both buttons are hidden, so the choice can only be made by tapping a row. This call
        // follows showDialog, which creates the buttons.
        setButtons(null, null, null, null);
    }

    /**
     * Builds a fresh adapter on every call, so any earlier selection is discarded.
     */
    private void setupIdentityList(View promptView) {
        identityListView = promptView.findViewById(R.id.identity_list_view);
        identityAdapter = new IdentityListAdapter(activity, new IdentityListAdapter.IdentitySelectionListener() {
            @Override
            public void onIdentitySelected(int identityPosition) {
                identityListView.requestFocus();
                // Clearing before toggling keeps at most one identity selected. Tapping 5 while 2
                // is selected leaves only 5; tapping 2 again while 2 is selected clears it and
                // toggles it back on, so it stays selected.
                int selectedItemCount = identityAdapter.getSelectedItemCount();
                if(selectedItemCount > 0) {
                    identityAdapter.clearSelections();
                }
                identityAdapter.toggleSelection(identityPosition);
                identityAdapter.notifyDataSetChanged();
            }
        });
        identityListView.setAdapter(identityAdapter);
        identityListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Displays the given text in the log pane. The scroll to the bottom is posted so it runs after
     * the new text has been laid out.
     */
    private void showLog(String log) {
        final View logLayout = rootView.findViewById(R.id.log_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(logLayout));

        final ScrollView logScrollView = logLayout.findViewById(R.id.log_scroll_view);
        final TextView logTextView = logLayout.findViewById(R.id.log_text_view);

        logTextView.setText(log);

        logTextView.post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        showDialog((EditText) null);
    }

    /**
     * Configures the username pane with the host line, input and identity list. The save checkbox
     * is shown only for a connection whose host id is set and positive.
     */
    private void setupSaveUsernameCheckbox(View usernameContainer) {
        View promptView = new PromptLayoutBuilder(usernameContainer).showHostname(true).showInput(true).showIdentityList(true).build();

        TextView hostnameTextView = promptView.findViewById(R.id.hostname_text_view);
        CheckBox checkBox = promptView.findViewById(R.id.checkbox);

        bindHostname(hostnameTextView);
        if (dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setHint(activity.getString(R.string.save_username));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * The text is cleared on each call, so a reused pane never shows the previous entry. The
     * returned field becomes currentPromptView.
     */
    private MaterialEditText setupPasswordField(View promptView) {
        MaterialEditText passwordEditText = promptView.findViewById(R.id.authPromptEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);
        passwordEditText.setInputType(129);
        passwordEditText.setText("");
        passwordEditText.setShowClearButton(false);
        currentPromptView = passwordEditText;
        return passwordEditText;
    }

    /**
     * Turns the visibility toggle on again, because a previous submit turned it off.
     */
    private TextInputLayout setupPasswordLayout(View promptView) {
        TextInputLayout passwordLayout = promptView.findViewById(R.id.authPromptEditTextLayout);
        passwordLayout.setPasswordVisibilityToggleEnabled(true);
        return passwordLayout;
    }

    /**
     * Only a negative button is given to the builder; the positive button is created in
     * showDialog. The dialog starts out not cancelable by back press or outside touch.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(activity).setNegativeButton(R.string.no, null).create();
        dialog.setView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the OS icon only for Host connections and the alias, falling back to the host. A null
     * connection is reported to Crashlytics and the activity is finished.
     */
    private void updateHostHeader() {
        if(dialogInfo.connection instanceof Host) {
            ImageView hostIcon = rootView.findViewById(R.id.host_icon);
            hostIcon.setImageDrawable(OsIconFactory.getIcon(((Host) dialogInfo.connection).getOsModelType()).getDrawable(activity));
        }
        if(dialogInfo.connection != null) {
            String host = dialogInfo.connection.getHost();
            String alias = TextUtils.isEmpty(dialogInfo.connection.getAlias()) ? host : dialogInfo.connection.getAlias();
            TextView aliasTextView = rootView.findViewById(R.id.alias);
            aliasTextView.setText(alias);
        } else {
            Crashlytics.logException(new NullPointerException("DialogInfo = " + dialogInfo));
            activity.finish();
        }
    }

    /**
     * Unlike the password prompt, the passphrase checkbox is always requested from the builder.
     * The key label is set only when authentication details exist.
     */
    private void setupSavePassphraseCheckbox(View passphraseContainer) {
        View promptView = new PromptLayoutBuilder(passphraseContainer).showHostname(true).showKeyLabel(true).showInput(true).showCheckbox(true).build();

        TextView hostnameTextView = promptView.findViewById(R.id.hostname_text_view);
        TextView keyTextView = promptView.findViewById(R.id.keyTextView);
        CheckBox checkBox = promptView.findViewById(R.id.checkbox);

        bindHostname(hostnameTextView);

        if (dialogInfo.authDetails != null) {
            keyTextView.setText(dialogInfo.authDetails.getSshKeyLabel());
        }

        checkBox.setHint(activity.getString(R.string.save_passphrase));
    }

    /**
     * Returns the progress bar to determinate mode; showConnectingIndeterminate switches it back.
     */
    private void resetProgress() {
        progressBar.setIndeterminate(false);
    }

    /**
     * A ticked box counts only while its row is visible, so a save option that has been hidden
     * never saves.
     */
    private boolean isSaveChecked(View promptView) {
        final LinearLayout checkboxLayout = promptView.findViewById(R.id.checkbox_layout);
        final CheckBox saveCheckBox = promptView.findViewById(R.id.checkbox);
        return (checkboxLayout.getVisibility() == View.VISIBLE && saveCheckBox.isChecked());
    }

    /**
     * Builds the password pane and binds its text but leaves the pane switch to
     * showPasswordPrompt.
     */
    private View inflatePasswordView() {
        stateText.setText(activity.getString(R.string.requesting_password));

        View passwordStub = rootView.findViewById(R.id.password_layout);
        final View promptView = createPasswordViewBuilder(passwordStub).build();

        TextView hostnameTextView = promptView.findViewById(R.id.hostname_text_view);
        CheckBox checkBox = promptView.findViewById(R.id.checkbox);

        bindHostname(hostnameTextView);

        checkBox.setHint(activity.getString(R.string.save_password));
        return promptView;
    }

    /**
     * The save checkbox is offered only for a connection whose host id is set and positive. A null
     * or zero id, for example, gives no save option.
     */
    private PromptLayoutBuilder createPasswordViewBuilder(View passwordContainer) {
        boolean isCheckBoxVisible = dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0;
        return new PromptLayoutBuilder(passwordContainer).showHostname(true).showInput(true).showCheckbox(isCheckBoxVisible);
    }

    /**
     * Sets up the checkbox, field and identity list before showDialog, then installs the OK
     * handler, which decides between a selected identity and a typed username.
     */
    private void showUsernamePrompt(final SshUserInfoActivity.UserInputCallback<Identity> callback) {
        stateText.setText(activity.getString(R.string.requesting_username));

        View usernameContainer = rootView.findViewById(R.id.username_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(usernameContainer));

        setupSaveUsernameCheckbox(usernameContainer);

        final MaterialEditText editText = setupUsernameField(usernameContainer);

        editText.setEnabled(true);
        editText.setHint(activity.getString(R.string.username));
        editText.setFloatingLabelText(activity.getString(R.string.username));

        setupIdentityList(usernameContainer);

        showDialog(editText);

        final View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selection counts only while the list is visible. Once the user starts typing,
                // the list is hidden and the typed name is used instead.
                if (identityListView.getVisibility() == View.VISIBLE
                        && identityAdapter.getSelectedItemCount() != 0) {
                    editText.setEnabled(false);
                    editText.setShowClearButton(false);
                    // With a single selection enforced by the list listener, the first selected
                    // position is the only one.
                    int selectedItemPosition = (Integer) identityAdapter.getSelectedItems().get(0);
                    Identity identity = identityAdapter.getIdentity(selectedItemPosition);
                    ConnectionFlowDialogTracker.logIdentitySelectedFromList();
                    callback.onResult(identity);
                } else {
                    String username = editText.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        editText.setEnabled(false);
                        editText.setShowClearButton(false);
                        ConnectionFlowDialogTracker.logRedundantUsername(username);
                        // A typed name becomes an Identity whose other fields are null and false.
                        Identity identity = new Identity(username, null, null, false);
                        boolean usernameSaved = isSaveChecked(usernameContainer);
                        // The username is saved before the callback, the reverse of the password
                        // and passphrase prompts.
                        if (usernameSaved) {
                            CredentialStore.saveUsername(dialogInfo.connection, username);
                        }
                        ConnectionFlowDialogTracker.logUsernameSaved(usernameSaved);
                        callback.onResult(identity);
                    } else {
                        editText.setError(activity.getString(R.string.required_field));
                    }
                }
            }
        };

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setButtons(R.string.ok, R.string.cancel, okClickListener, cancelClickListener);
    }

    /**
     * Follows the same flow as the password prompt on the passphrase pane, but records no tracker
     * event for the save choice.
     */
    private void showPassphrasePrompt(final SshUserInfoActivity.UserInputCallback<String> callback) {
        stateText.setText(activity.getString(R.string.requesting_passphrase));

        final View promptView = rootView.findViewById(R.id.passphrase_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(promptView));

        final MaterialEditText editText = setupPasswordField(promptView);
        final TextInputLayout layout = setupPasswordLayout(promptView);

        editText.setEnabled(true);
        setupSavePassphraseCheckbox(promptView);

        editText.setHint(activity.getString(R.string.pass_phrase));
        editText.setFloatingLabelText(activity.getString(R.string.pass_phrase));

        showDialog(editText);

        final View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passphrase = editText.getText().toString();

                if (!TextUtils.isEmpty(passphrase)) {
                    editText.setEnabled(false);
                    layout.setPasswordVisibilityToggleEnabled(false);

                    callback.onResult(passphrase);

                    // The passphrase is saved after the callback has received it, and only if the
                    // visible checkbox is ticked.
                    boolean savePassphrase = isSaveChecked(promptView);
                    if (savePassphrase) {
                        CredentialStore.savePassphrase(dialogInfo.connection, passphrase);
                    }
                } else {
                    editText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setButtons(R.string.ok, R.string.cancel, okClickListener, cancelClickListener);
    }

    void dismiss() {
        dialog.dismiss();
    }

    /**
     * Each public entry point records a screen name for analytics before showing its pane.
     */
    public void showConnectionTypeDialog(final View.OnClickListener connectionTypeSelectClickListener) {
        currentDialogName = "Request Connection Type Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        showConnectionTypePrompt(connectionTypeSelectClickListener);
    }

    public void requestUsername(final SshUserInfoActivity.UserInputCallback<Identity> usernameCallback) {
        currentDialogName = "Request Username Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        showUsernamePrompt(usernameCallback);
    }

    /**
     * Must be called before any prompt. It refreshes the host header and returns the progress bar
     * to determinate mode.
     */
    void setDialogInfo(DialogInfo dialogInfo) {
        this.dialogInfo = dialogInfo;
        updateHostHeader();
        resetProgress();
    }

    /**
     * Each line is stored with a leading newline, so appending a to an empty log gives \na. The
     * view is refreshed only while the log pane is displayed; otherwise the text waits for
     * showConnecting.
     */
    public void appendLog(String line) {
        logText += "\n" + line;
        final View logLayout = rootView.findViewById(R.id.log_layout);

        if (flipper.getDisplayedChild() == flipper.indexOfChild(logLayout)) {
            final ScrollView logScrollView = logLayout.findViewById(R.id.log_scroll_view);
            final TextView logTextView = logLayout.findViewById(R.id.log_text_view);

            logTextView.setText(logText);

            logScrollView.post(new Runnable() {
                @Override
                public void run() {
                    logScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Passes currentPromptView, which is null if no field has been set up yet, to the keyboard
     * helper along with both flags.
     */
    public void updateSaveOptions(boolean savePassword, boolean enabled) {
        DialogUtils.hideKeyboard(activity, currentPromptView, savePassword, enabled);
    }

    public void requestPassword(final SshUserInfoActivity.UserInputCallback<String> callback) {
        currentDialogName = "Request Password Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        View passwordContainer = inflatePasswordView();
        showPasswordPrompt(passwordContainer, callback);
    }

    /**
     * Reports true only when logging is enabled and the log pane is the displayed child.
     */
    public boolean isLogVisible() {
        View logLayout = rootView.findViewById(R.id.log_layout);
        return dialogInfo.logEnabled && flipper.getDisplayedChild() == flipper.indexOfChild(logLayout);
    }

    public String getCurrentDialogName() {
        return currentDialogName;
    }

    public void requestPassphrase(final SshUserInfoActivity.UserInputCallback<String> callback) {
        currentDialogName = "Request Passphrase Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        showPassphrasePrompt(callback);
    }

    /**
     * Does nothing unless the dialog is showing. It switches to the connected icon for Host
     * connections, shows the empty pane and hides both buttons.
     */
    public void updateConnectedState() {
        if (dialog.isShowing()) {
            if (dialogInfo.connection instanceof Host) {
                ImageView hostIcon = rootView.findViewById(R.id.host_icon);
                hostIcon.setImageDrawable(OsIconFactory.getIcon(((Host) dialogInfo.connection).getOsModelType()).getConnectedDrawable(activity));
            }
            stateText.setText(activity.getString(R.string.connected));
            flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.empty_layout)));
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
    }

    public void requestKeyboardInteractive(SshUserInfoActivity.UserInputCallback<String> callback) {
        currentDialogName = "Request Keyboard-Interactive Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        // The server's request text comes from dialogInfo.message, so that must be set before this
        // call.
        View kiView = showKeyboardInteractivePrompt(dialogInfo.message);
        showPasswordPrompt(kiView, callback);
    }

    /**
     * Undoes the connection type prompt's settings: back press and outside touches no longer
     * cancel, and the no-op listener replaces the one that finished the activity.
     */
    public void disableCancel() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    public void requestFingerprint(SshUserInfoActivity.UserInputCallback callback) {
        currentDialogName = "Request Fingerprint Dialog";
        Analytics.getInstance().sendScreenName(currentDialogName);
        showFingerprintPrompt(dialogInfo.message, callback);
    }

    public void showConnectionFailed(final SshUserInfoActivity.UserInputCallback<Void> callback) {
        stateText.setText(activity.getString(R.string.connection_failed));

        // Shows dialogInfo.message, not the accumulated logText, as the failure log.
        showLog(dialogInfo.message);

        View.OnClickListener positiveCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(null);
            }
        };

        View.OnClickListener negativeCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        // The negative button carries the retry text but reports onCancel, while OK reports a null
        // result.
        setButtons(R.string.ok, R.string.retry_dialog_button_text, positiveCallback, negativeCallback);
    }

    public void showConnecting(final SshUserInfoActivity.UserInputCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));

        // Shows the whole accumulated log; later appendLog calls keep it current while this pane
        // stays displayed.
        showLog(logText);

        View.OnClickListener negativeCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        // Only cancel is offered while connecting; the positive button is hidden.
        setButtons(null, R.string.cancel, null, negativeCallback);
    }

    /**
     * Changes only the state text, progress mode and buttons; it neither switches panes nor shows
     * the dialog.
     */
    public void showConnectingIndeterminate(final SshUserInfoActivity.UserInputCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));

        progressBar.setIndeterminate(true);

        View.OnClickListener negativeCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setButtons(null, R.string.cancel, null, negativeCallback);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        if (rootView != null && globalLayoutListener != null) {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older devices use
            // the earlier method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
            // Clearing the field lets the next resume register a new listener.
            globalLayoutListener = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        // The null check prevents a second listener when resume runs without an intervening pause.
        if (globalLayoutListener == null && rootView != null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // softHeight is the bottom of the visible frame minus the root view height.
                    int screenHeight = rootView.getRootView().getHeight();
                    int softHeight = r.bottom - screenHeight;
                    View passwordView = rootView.findViewById(R.id.passphrase_layout);
                    View usernameView = rootView.findViewById(R.id.username_layout);
                    // The extra view is shown only while the passphrase or username pane is
                    // displayed and the height exceeds 15 percent of softHeight. For example, a
                    // visible bottom of 1200 and a height of 1920 give softHeight -720 and a
                    // threshold of -108, so the view is shown.
                    if (screenHeight > softHeight * 0.15
                            && (flipper.getDisplayedChild() == flipper.indexOfChild(passwordView)
                            || flipper.getDisplayedChild() == flipper.indexOfChild(usernameView))) {
                        invisibleView.setVisibility(View.VISIBLE);
                    } else {
                        invisibleView.setVisibility(View.GONE);
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }
}
