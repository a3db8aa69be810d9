/*
 * Shared base for host editor screens. It builds a form with alias, parent group, tags, backspace
 * type and two collapsible protocol sections, SSH and Telnet, all backed by one HostEditModel that
 * subclasses fill. onCreateView inflates the layout, wires the toggles, promo and fields, calls
 * setupEditor, then creates the protocol editors and hands them to the parent group editor.
 * onViewCreated gives missing properties default values and pushes the model into the editors. A
 * section's checkbox drives both its visibility and the editor's expanded state, and onResume
 * opens expanded sections again through runnables posted to the checkboxes.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.animation.LayoutTransition;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.hostedit.properties.SshPropertiesEditor;
import com.server.auditor.ssh.client.fragments.hostedit.properties.TelnetPropertiesEditor;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

public abstract class HostEditBaseFragment extends EditorMenuFragment implements SelectionActionListener {

    /**
     * True until the first onViewCreated finishes; only on that pass does existing SSH or Telnet
     * data mark a section expanded.
     */
    private boolean firstLaunch = true;

    protected SshPropertiesEditor sshEditor;
    protected TelnetPropertiesEditor telnetEditor;
    protected ParentGroupEditorLayout parentGroupEditor;
    protected MaterialEditText aliasEditText;
    protected TagsEditorLayout tagsEditor;
    protected BackspaceTypeEditorLayout backspaceEditor;

    /**
     * One model shared with the tags, backspace and parent group editors; it is created in the
     * instance initializer, so it already exists when onCreate stores the group.
     */
    protected HostEditModel hostEditModel;

    private LinearLayout sshExpandableLayout;
    private LinearLayout telnetExpandableLayout;
    private CheckBox sshCheckBox;
    private CheckBox telnetCheckBox;

    /**
     * Remembered expansion state; onResume applies it again by checking the box.
     */
    private boolean sshExpanded;
    private boolean telnetExpanded;

    {
        hostEditModel = new HostEditModel();
    }

    @NonNull
    protected SshPropertiesEditor createSshEditor(View root) {
        // Protected so subclasses can supply their own editor. It reads hostEditModel.group, which
        // onCreate sets before any view is created.
        return new SshPropertiesEditor(getActivity(), getFragmentManager(), hostEditModel.group, root);
    }

    @NonNull
    private TelnetPropertiesEditor createTelnetEditor(View root) {
        return new TelnetPropertiesEditor(getActivity(), getFragmentManager(), hostEditModel.group, root);
    }

    /**
     * Called from onCreateView after bindViews and before the protocol editors are built, so on
     * the first call sshEditor and telnetEditor are still null.
     */
    protected abstract void setupEditor(View root);

    private void setupPromo(final View root) {
        final View promoLayout = root.findViewById(R.id.promo_layout);
        // Hidden by default and shown only to non-premium users in group A of the experiment who
        // have a free trial available and have not used it.
        promoLayout.setVisibility(View.GONE);
        if (!AppSettings.getInstance().isPremium() && AbExperiment.isInAbExperiment() && AbExperiment.isGroupA()
                && AbExperiment.isFreeTrialAvailable() && !AppSettings.getInstance().isTrialUsed()) {
            promoLayout.setVisibility(View.VISIBLE);

            final View closePromoBtn = root.findViewById(R.id.close_promo_btn);
            final View tryForFreeLink = root.findViewById(R.id.try_for_free_link);

            // One listener serves both views and tells them apart by id. Close only hides the
            // promo for this view; the link starts onboarding with 2, and only while the fragment
            // has an activity.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.close_promo_btn:
                            promoLayout.setVisibility(View.GONE);
                            break;

                        case R.id.try_for_free_link:
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                OnboardingActivity.start(activity, 2);
                            }
                            break;
                    }
                }
            };
            closePromoBtn.setOnClickListener(onClickListener);
            tryForFreeLink.setOnClickListener(onClickListener);
        }
    }

    private void setupProtocolToggles(View root) {
        sshCheckBox = (CheckBox) root.findViewById(R.id.show_hide_ssh);
        telnetCheckBox = (CheckBox) root.findViewById(R.id.show_hide_telnet);
        final TextView sshMoshTitle = (TextView) root.findViewById(R.id.ssh_mosh_title);

        ViewGroup sshLayout = (ViewGroup) root.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayout = (ViewGroup) root.findViewById(R.id.telnet_layout);

        ViewGroup sshFieldsLayout = (ViewGroup) root.findViewById(R.id.ssh_fields_layout);

        // The CHANGING transition tweaks run only on API 16 and above; on older versions the
        // sections change without them.
        if (Build.VERSION.SDK_INT >= 16) {
            sshLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            sshLayout.getLayoutTransition().setDuration(200);
            sshLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
            telnetLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            telnetLayout.getLayoutTransition().setDuration(200);
            telnetLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());

            sshFieldsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            sshFieldsLayout.getLayoutTransition().setDuration(200);
            sshFieldsLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }

        sshExpandableLayout = (LinearLayout) root.findViewById(R.id.expandable_ssh);
        telnetExpandableLayout = (LinearLayout) root.findViewById(R.id.expandable_telnet);

        // One ProtocolCheckedListener and one HeadClickListener serve both sections and branch on
        // the view id.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new ProtocolCheckedListener(this, sshMoshTitle);
        sshCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        telnetCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        View.OnClickListener onClickListener = new HeadClickListener(this);
        root.findViewById(R.id.ssh_head_layout).setOnClickListener(onClickListener);
        root.findViewById(R.id.telnet_head_layout).setOnClickListener(onClickListener);
    }

    /**
     * Applies a checkbox state to its section by setting visibility to GONE or VISIBLE and
     * updating the editor's expanded flag. For SSH the title also switches: ssh_mosh in
     * primary_text when collapsed, ssh in black_alpha_54 when expanded. The flags set here are
     * what onResume applies again.
     */
    final void onProtocolToggled(TextView sshMoshTitle, CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.show_hide_ssh:
                sshExpanded = isChecked;
                if (!sshExpanded) {
                    sshMoshTitle.setText(getString(R.string.ssh_mosh));
                    sshMoshTitle.setTextColor(ResourcesCompat.getColor(getResources(),
                            R.color.primary_text, null));
                    sshExpandableLayout.setVisibility(View.GONE);
                } else {
                    sshMoshTitle.setText(getString(R.string.ssh));
                    sshMoshTitle.setTextColor(ResourcesCompat.getColor(getResources(),
                            R.color.black_alpha_54, null));
                    sshExpandableLayout.setVisibility(View.VISIBLE);
                }
                sshEditor.setExpanded(sshExpanded);
                break;

            case R.id.show_hide_telnet:
                telnetExpanded = isChecked;
                if (!telnetExpanded) {
                    telnetExpandableLayout.setVisibility(View.GONE);
                } else {
                    telnetExpandableLayout.setVisibility(View.VISIBLE);
                }
                telnetEditor.setExpanded(telnetExpanded);
                break;

            default:
                break;
        }
    }

    /**
     * Writes the model and the visible editor together so the two match.
     */
    public void setBackspaceType(Boolean state) {
        hostEditModel.backspaceType = state;
        backspaceEditor.setBackspaceType(state);
    }

    /**
     * getAlias reads the text field, not hostEditModel.alias, so later typing is what counts.
     */
    public void setAlias(String alias) {
        hostEditModel.alias = alias;
        aliasEditText.setText(alias);
    }

    /**
     * Must run before setupEditor and before anything uses the alias field or the tag and
     * backspace editors; the tag and backspace editors get the shared model here.
     */
    protected void bindViews(View rootView) {
        aliasEditText = (MaterialEditText) rootView.findViewById(R.id.alias_edit_text);
        parentGroupEditor = (ParentGroupEditorLayout)
                rootView.findViewById(R.id.parent_group_item_layout);

        tagsEditor = (TagsEditorLayout) rootView.findViewById(R.id.tag_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostEditModel);
        backspaceEditor = (BackspaceTypeEditorLayout) rootView.findViewById(R.id.backspace_type_editor_layout);
        backspaceEditor.setHostEditModel(hostEditModel);
        backspaceEditor.setBackspaceType(hostEditModel.backspaceType);
    }

    /**
     * Replaces any existing arguments with a bundle that holds only the connection under
     * connection_bundle, so keys such as group_id are no longer present afterwards.
     */
    static protected Fragment withConnection(Fragment fragment, Connection connection) {
        Bundle arg = new Bundle();
        arg.putParcelable("connection_bundle", connection);
        fragment.setArguments(arg);
        return fragment;
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public boolean isBackspaceEnabled() {
        // A null backspace type counts as disabled, and the null check guards the unboxing.
        return hostEditModel.backspaceType != null && hostEditModel.backspaceType;
    }

    public GroupDBModel getGroup() {
        return hostEditModel.group;
    }

    /**
     * Toggling the checkbox fires onProtocolToggled through its listener, so a header click and a
     * checkbox click end the same way.
     */
    final void onHeadClick(View view) {
        switch (view.getId()) {
            case R.id.ssh_head_layout:
                sshCheckBox.toggle();
                break;
            case R.id.telnet_head_layout:
                telnetCheckBox.toggle();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (null != arguments) {
            // getLong returns 0 when group_id is absent. Whatever the adapter returns for that id
            // becomes the model's group, which the protocol editors read later.
            Long groupId = arguments.getLong("group_id");
            hostEditModel.group = AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
        }
        // The screen name comes from the subclass's title resource.
        Analytics.getInstance().sendScreenName(getString(getTitleResId()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.config_editor_base_fragment, container, false);

        setupProtocolToggles(root);
        setupPromo(root);
        // bindViews must come before setupEditor, and parentGroupEditor.setup needs the two
        // editors created just above it.
        bindViews(root);
        setupEditor(root);
        sshEditor = createSshEditor(root);
        telnetEditor = createTelnetEditor(root);
        parentGroupEditor.setup(getFragmentManager(), sshEditor, telnetEditor);
        parentGroupEditor.setHostEditModel(hostEditModel);
        return wrapWithLayout(root, R.layout.base_fragment_layout);
    }

    final void checkSsh() {
        // setChecked fires the change listener only when the state actually changes, so this
        // expands the section only if the box was unchecked.
        sshCheckBox.setChecked(true);
    }

    final void checkTelnet() {
        telnetCheckBox.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so a rebuilt view has its expanded sections
        // opened again.
        if (sshExpanded) {
            expandSshDelayed();
        }
        if (telnetExpanded) {
            expandTelnetDelayed();
        }
    }

    protected void expandSshDelayed() {
        sshExpanded = true;
        // Posting defers the check to a later turn of the UI thread instead of doing it inside
        // onResume. Subclasses can call this to open the section themselves.
        sshCheckBox.post(new ShowSshRunnable(this));
    }

    protected void expandTelnetDelayed() {
        telnetExpanded = true;
        telnetCheckBox.post(new ShowTelnetRunnable(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tagsEditor.applyTags(hostEditModel.tags);

        // Sections with existing properties are marked expanded on first launch; onResume expands them
        if (hostEditModel.sshProperties == null) {
            hostEditModel.sshProperties = new SshProperties();
        } else {
            if (firstLaunch) {
                sshExpanded = true;
            }
        }

        if (hostEditModel.telnetProperties == null) {
            hostEditModel.telnetProperties = new TelnetProperties();
        } else {
            if (firstLaunch) {
                telnetExpanded = true;
            }
        }

        // A default ChainingHost is created so the SSH editor always receives a non-null one.
        if (hostEditModel.chainingHost == null) {
            hostEditModel.chainingHost = new ChainingHost();
        }

        sshEditor.setProperties(hostEditModel.sshProperties);
        sshEditor.refresh();

        telnetEditor.setProperties(hostEditModel.telnetProperties);
        telnetEditor.refresh();

        sshEditor.setChainingHost(hostEditModel.chainingHost);
        // The parent group is shown only when onCreate found one.
        if (hostEditModel.group != null) {
            parentGroupEditor.setParentGroup(hostEditModel.group);
        }

        // Cleared last, so a later view rebuild keeps the current expansion flags instead of
        // deriving them again from the model.
        firstLaunch = false;
    }
}
