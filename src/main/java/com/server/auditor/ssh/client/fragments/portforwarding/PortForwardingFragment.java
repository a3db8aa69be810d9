/*
 * Runs a screen that creates a new port-forwarding rule, or edits one passed in through the
 * arguments bundle. The view model ruleForm holds the shared state: onCreate replaces it with one
 * built from an existing rule, data binding in onCreateView ties it to the layout, the rule-type
 * popup changes its type, and the host picker sets its host id. Every text change invalidates the
 * options menu, so isSaveEnabled reruns the silent checks. save runs the checks that show errors,
 * builds a RuleDBModel, writes it through the API adapter, starts a full sync and pops the back
 * stack. Help images for the rule type and the bound address expand and collapse, with heights
 * scaled to the screen width.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerView;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.utils.AddressParser;
import com.server.auditor.ssh.client.utils.PopupHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.animation.HelpAnimator;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewmodels.PortForwardingViewModel;
import com.server.auditor.ssh.client.portforwarding.PortForwardingCreateFragmentBinding;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.net.URI;

public class PortForwardingFragment extends EditorMenuFragment implements SelectionActionListener {

    /**
     * Port written into the rule when the form has no port or a port that is zero or negative.
     */
    private static final Integer DEFAULT_PORT = 0;

    /**
     * Form state bound to the layout. It starts as an empty model, and onCreate replaces it with
     * one built from the rule in the arguments.
     */
    private PortForwardingViewModel ruleForm;
    /**
     * The rule being edited, or null while creating one. After a successful create it is set to
     * the saved model, which also switches getTitleResId to the edit title.
     */
    private RuleDBModel rule;
    private PopupHelper ruleTypePopup;
    private HostPickerView hostPicker;
    private LinearLayout underHelpLayout;
    private LinearLayout parentLayout;
    private View ruleTypeLayout;
    private View ruleTypeTitle;
    private LinearLayout boundAddressLayout;
    private SimpleDraweeView boundAddressHelpView;
    private View helpView;
    private View ruleTypeAboutButton;
    /**
     * Time of the last onStart in milliseconds; trackRuleCreated reports the time elapsed since
     * then.
     */
    private long startTime = 0;

    private MaterialEditText localPortEdit;
    private MaterialEditText boundAddressEdit;
    private MaterialEditText remotePortEdit;
    private MaterialEditText hostEdit;
    private MaterialEditTextValidator localPortField;
    private MaterialEditTextValidator remotePortField;
    private MaterialEditTextValidator hostField;
    private MaterialEditTextValidator boundAddressField;

    public PortForwardingFragment() {
        ruleForm = new PortForwardingViewModel();
    }

    // Help images are drawn for a width of 1200 px; scale their height to the available width.
    private int applyHelpHeight(View helpBlockView, float originalHeight) {
        Rect rect = new Rect();
        Window win = getActivity().getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);

        // On tablets the width used is a fixed 550 dp converted to pixels; elsewhere it is the
        // right edge of the visible window frame.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int mobileDisplayWidth = rect.right;
        int screenWidth = isTablet ? (int) (550 * getResources().getDisplayMetrics().density) : mobileDisplayWidth;
        int originalWidth = 1200;
        // Example: on a phone whose visible frame reaches 1080 px, the scale is 1080 / 1200 = 0.9,
        // so an 800 px image gets a height of 720.
        float scale = ((float) screenWidth / (float) originalWidth);

        ViewGroup.LayoutParams imageBlockLayoutParams = helpBlockView.getLayoutParams();
        imageBlockLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageBlockLayoutParams.height = (int) (originalHeight * scale);
        helpBlockView.setLayoutParams(imageBlockLayoutParams);

        // Returns the same scaled height so callers can pass it to the expand and collapse
        // animations.
        return (int) (originalHeight * scale);
    }

    /**
     * Null, zero and negative ports become DEFAULT_PORT. For example, null or -5 gives 0, and 8080
     * stays 8080.
     */
    private int portOrDefault(Integer port) {
        if (port == null || port <= 0)
            return DEFAULT_PORT;
        else
            return port;
    }

    /**
     * Sets the rule type to a local rule when none is set, before binding. This way the bound help
     * image and the type checks in validation start from a known type.
     */
    private View inflateContent(LayoutInflater inflater, ViewGroup container) {
        PortForwardingCreateFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.port_forwarding_create_fragment, container, false);
        if (ruleForm.getRuleType() == null) {
            ruleForm.setRuleType("Local Rule");
        }
        binding.setViewModel(ruleForm);
        // Binds a BoundAddressHelper as the presenter, which gives the layout access to showHelp.
        binding.setPresenter(new BoundAddressHelper());
        return binding.getRoot();
    }

    /**
     * A non-null rule is stored under the key that onCreate reads back, so the screen opens in
     * edit mode. A null rule leaves the arguments unset, and the screen opens as a blank create
     * form.
     */
    public static PortForwardingFragment newInstance(@Nullable RuleDBModel rule) {
        PortForwardingFragment fragment = new PortForwardingFragment();

        if (rule != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_pf_key", rule);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * Null or empty addresses fall back to the loopback address 127.0.0.1.
     */
    private String addressOrDefault(String address) {
        return TextUtils.isEmpty(address) ? "127.0.0.1" : address;
    }

    private void showToast(int toastFailedPingHost) {
        Toast.makeText(getActivity(), toastFailedPingHost, Toast.LENGTH_SHORT).show();
    }

    /**
     * Data-binding adapter for the attribute named in the annotation. It picks the help drawable
     * that matches the rule type string and falls back to the local image for any other value.
     */
    @BindingAdapter("app:actualImageResource")
    public static void bindRuleTypeImage(SimpleDraweeView helpView, String ruleType) {
        switch (ruleType) {
            case "Local Rule":
                helpView.setActualImageResource(R.drawable.pf_help_local);
                break;
            case "Remote Rule":
                helpView.setActualImageResource(R.drawable.pf_help_remote);
                break;
            case "Dynamic Rule":
                helpView.setActualImageResource(R.drawable.pf_help_dynamic);
                break;
            default:
                helpView.setActualImageResource(R.drawable.pf_help_local);
                break;
        }
    }

    /**
     * Looks up the layout views by id and makes the rule-type row open the type popup, which is
     * anchored to ruleTypeTitle.
     */
    private void bindViews(View view) {
        ruleTypePopup = new PopupHelper(getContext());
        ruleTypeLayout = view.findViewById(R.id.rule_type_layout);
        ruleTypeTitle = view.findViewById(R.id.rule_type_title);
        boundAddressLayout = (LinearLayout) view.findViewById(R.id.bound_address_layout);
        underHelpLayout = (LinearLayout) view.findViewById(R.id.pf_under_help);
        parentLayout = (LinearLayout) view.findViewById(R.id.pf_parent_layout);
        boundAddressHelpView = (SimpleDraweeView) view.findViewById(R.id.pf_help_bound_address_imgage_view);
        helpView = view.findViewById(R.id.pf_help_image_view);
        ruleTypeAboutButton = view.findViewById(R.id.pf_rule_type_about);
        ruleTypeLayout.setOnClickListener(createRuleTypeClickListener());
    }

    /**
     * Wraps each edit field in a validator. validateForm and isFormValid read these wrappers, so
     * this must have run before either is called.
     */
    private void bindEditFields(View view) {
        localPortEdit = (MaterialEditText) view.findViewById(R.id.editForLPort);
        remotePortEdit = (MaterialEditText) view.findViewById(R.id.editForRPort);
        hostEdit = (MaterialEditText) view.findViewById(R.id.editForHost);
        boundAddressEdit = (MaterialEditText) view.findViewById(R.id.editForBoundAddress);

        localPortField = new MaterialEditTextValidator(localPortEdit);
        remotePortField = new MaterialEditTextValidator(remotePortEdit);
        hostField = new MaterialEditTextValidator(hostEdit);
        boundAddressField = new MaterialEditTextValidator(boundAddressEdit);
    }

    private void setUpAboutListener() {
        ruleTypeAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHelpView();
            }
        });
    }

    /**
     * The picker is created in onCreate, before the view exists, and onCreateView attaches it
     * later. A picked host stores its id in the form and a null selection clears it; either way
     * the menu is invalidated so the save state updates.
     */
    private void initHostPicker() {
        hostPicker = new HostPickerView(getActivity(), getFragmentManager(), R.id.content_frame, BaseHostsFragment.ConnectionType.PortForwarding,
                new HostChooserFragment.HostListener() {
                    @Override
                    public void onHostSelected(Host host) {
                        if (host != null) {
                            ruleForm.setHostId(host.getId());
                        } else {
                            ruleForm.setHostId((Long) null);
                        }

                        getActivity().invalidateOptionsMenu();
                    }
                }
        );
    }

    /**
     * In edit mode the form already has a host id. That host is loaded from the hosts database
     * adapter and shown as selected.
     */
    private void showSelectedHost() {
        if (ruleForm.getHostId() != null) {
            Host selectedHost = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(ruleForm.getHostId());
            hostPicker.selectHost(selectedHost);
        }
    }

    private View.OnClickListener createRuleTypeClickListener() {
        return new RuleTypeClickListener(this);
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createRuleTypeMenuListener() {
        return new RuleTypeMenuListener(this);
    }

    /**
     * Checks the form and shows error text on each field that fails. A missing host only shows a
     * toast and returns false, without checking any field. Each field's checks are joined with ||,
     * so the first failing check supplies that field's error.
     */
    private boolean validateForm() {
        boolean isFormValid = false;

        if (ruleForm.getHostId() == null) {
            showToast(R.string.toast_incorrect_chosen_host);
        } else {
            Validator<String> validatorForRequiredFields = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    return !TextUtils.isEmpty(value);
                }
            };

            Validator<String> validatorForValidPort = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    // Accepts empty text, because the required check runs first, and any number
                    // below 65536. For example, 65535 passes and 70000 fails.
                    return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
                }
            };

            // Starts as valid, and each failing field clears the flag. No check returns early, so
            // every field is checked and shows its own error.
            isFormValid = true;

            // Dynamic rules have no destination host, so the host field is not checked.
            if (!ruleForm.getRuleType().equals("Dynamic Rule")) {
                if (!hostField.validateResource(R.string.required_field, validatorForRequiredFields) ||
                        !hostField.validateResource(R.string.error_incorrect_format, new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        // A host counts as well formed when AddressParser can build a URI from it
                        // with a placeholder user and port 22.
                        return AddressParser.buildUri("root", value, 22) != null;
                    }
                })) {
                    isFormValid = false;
                }
            }

            if (!localPortField.validateResource(R.string.required_field, validatorForRequiredFields) ||
                    !localPortField.validateResource(R.string.error_incorrect_port, validatorForValidPort)) {
                isFormValid = false;
            }

            // The remote port is required only for local and remote rules.
            if (!ruleForm.getRuleType().equals("Dynamic Rule")) {
                if (!remotePortField.validateResource(R.string.required_field, validatorForRequiredFields) ||
                        !remotePortField.validateResource(R.string.error_incorrect_port, validatorForValidPort)) {
                    isFormValid = false;
                }
            }

            // The bound address is checked only for local and dynamic rules.
            if (!ruleForm.getRuleType().equals("Remote Rule")) {
                if (!boundAddressField.validateResource(R.string.error_incorrect_format, new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        String addr = addressOrDefault(ruleForm.getBoundAddress());
                        URI uri = AddressParser.buildUri("root", addr, 22);

                        return "*".equals(addr) || (uri != null);
                    }
                })) {
                    isFormValid = false;
                }
            }
        }

        return isFormValid;
    }

    /**
     * Same rules as validateForm but shows no error text; drives isSaveEnabled on every text
     * change.
     */
    private boolean isFormValid() {
        boolean isFormValid = false;

        // Unlike validateForm, a missing host returns false without showing a toast.
        if (ruleForm.getHostId() != null) {
            Validator<String> validatorForRequiredFields = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    return !TextUtils.isEmpty(value);
                }
            };

            Validator<String> validatorForValidPort = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
                }
            };

            isFormValid = true;

            // The host field is checked, but its result does not affect the outcome.
            if (!ruleForm.getRuleType().equals("Dynamic Rule")) {
                if (hostField.validate(validatorForRequiredFields)) {
                    hostField.validate(new Validator<String>() {
                        @Override
                        public boolean isValid(String value) {
                            return AddressParser.buildUri("root", value, 22) != null;
                        }
                    });
                }
            }

            if (!localPortField.validate(validatorForRequiredFields) ||
                    !localPortField.validate(validatorForValidPort)) {
                isFormValid = false;
            }

            if (!ruleForm.getRuleType().equals("Dynamic Rule")) {
                if (!remotePortField.validate(validatorForRequiredFields) ||
                        !remotePortField.validate(validatorForValidPort)) {
                    isFormValid = false;
                }
            }

            if (!ruleForm.getRuleType().equals("Remote Rule")) {
                if (!boundAddressField.validate(new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        String addr = addressOrDefault(ruleForm.getBoundAddress());
                        URI uri = AddressParser.buildUri("root", addr, 22);

                        return "*".equals(addr) || (uri != null);
                    }
                })) {
                    isFormValid = false;
                }
            }
        }

        return isFormValid;
    }

    /**
     * Turns the form into a RuleDBModel, with ports falling back to 0 and addresses to 127.0.0.1.
     * In edit mode it updates and returns the existing rule object. In create mode it writes the
     * normalised values back into the form and converts the form.
     */
    private RuleDBModel buildRule() {
        int lport = portOrDefault(ruleForm.getLocalPort());
        int rport = portOrDefault(ruleForm.getDestPort());
        // Remote rules keep the two ports the other way round.
        if (ruleForm.getRuleType().equals("Remote Rule")) {
            // Example: a remote rule with form local port 8080 and destination port 22 gets rule
            // local port 22 and remote port 8080.
            lport = portOrDefault(ruleForm.getDestPort());
            rport = portOrDefault(ruleForm.getLocalPort());
        }
        String host = addressOrDefault(ruleForm.getDestHost());
        String bAdr = addressOrDefault(ruleForm.getBoundAddress());

        RuleDBModel result;
        if (rule != null) {
            rule.setType(ruleForm.getRuleType());
            // The host id is non-null here, because save calls this only after validateForm, which
            // fails without a host.
            rule.setHostId(ruleForm.getHostId().intValue());
            rule.setLocalPort(lport);

            // For dynamic rules, the existing rule's host and remote port are left as they were.
            if (!ruleForm.getRuleType().equals("Dynamic Rule")) {
                rule.setHost(host);
                rule.setRemotePort(rport);
            }

            rule.setBoundAddress(bAdr);
            result = rule;
        } else {
            ruleForm.setLocalPort(lport);
            ruleForm.setDestHost(host);
            ruleForm.setDestPort(rport);
            ruleForm.setBoundAddress(bAdr);
            result = ruleForm.toRuleDBModel();
        }

        return result;
    }

    /**
     * The label uses the first word of the rule type; for example, Dynamic Rule gives "Rule
     * Created Dynamic". The timing runs from the last onStart.
     */
    private void trackRuleCreated() {
        String ruleType = ruleForm.getRuleType();
        String eventLabel = String.format("%s %s", "Rule Created",
                ruleType.substring(0, ruleType.indexOf(" ")));
        long elapsedTime = System.currentTimeMillis() - startTime;
        Analytics.getInstance().sendBucketedTiming("Port Forwarding", eventLabel, elapsedTime);
    }

    @Override
    public boolean isSaveEnabled() {
        return isFormValid();
    }

    /**
     * Sets the form's rule type from the chosen popup item, and leaves it unchanged for any other
     * item id. It always returns true, marking the click as handled.
     */
    final boolean updateSaveIcon(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.local_rule_type:
                ruleForm.setRuleType("Local Rule");
                break;
            case R.id.remote_rule_type:
                ruleForm.setRuleType("Remote Rule");
                break;
            case R.id.dynamic_rule_type:
                ruleForm.setRuleType("Dynamic Rule");
                break;
        }

        return true;
    }

    @Override
    public void onViewReady() {
        // One watcher is shared by all four edit fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the options menu so the save action reflects isSaveEnabled after
                // each edit.
                getActivity().invalidateOptionsMenu();
            }
        };

        localPortEdit.addTextChangedListener(textWatcher);
        remotePortEdit.addTextChangedListener(textWatcher);
        hostEdit.addTextChangedListener(textWatcher);
        boundAddressEdit.addTextChangedListener(textWatcher);
    }

    final void showRuleTypePopup(View view) {
        // Shows the rule-type menu anchored to ruleTypeTitle, and RuleTypeMenuListener applies the
        // choice.
        ruleTypePopup.show(R.menu.pf_rule_type_popup_menu, ruleTypeTitle, createRuleTypeMenuListener());
    }

    @Override
    public int getTitleResId() {
        // Chooses the create or the edit title depending on whether a rule is being edited.
        return rule == null ? R.string.create_new_rule : R.string.edit_pf_rule;
    }

    /**
     * Saves the form once validateForm passes. Any SQLiteConstraintException, including those
     * thrown here when a write reports no row, ends in the rule-already-exists toast and leaves
     * the screen open.
     */
    @Override
    protected void save() {
        try {
            if (validateForm()) {
                if (rule == null) {
                    RuleDBModel newRule = buildRule();
                    long rowId = AppComponent.getInstance().getPFApiAdapter().postItem(newRule);
                    // A row id of 0 or less counts as a failed insert. On success the new id is
                    // stored in the model and rule is set.
                    if (rowId > 0) {
                        newRule.setIdInDatabase(rowId);
                        rule = newRule;
                    } else {
                        throw new SQLiteConstraintException();
                    }
                    // The sync, closing the screen and the analytics event run only after a
                    // successful write.
                    AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                    getFragmentManager().popBackStack();
                    trackRuleCreated();
                } else {
                    rule = buildRule();
                    long id = rule.getIdInDatabase();
                    // Stop the rule first if it is running.
                    for (Integer sessionId : SessionManager.getInstance().getActiveRuleIds()) {
                        // The Integer session id is unboxed and widened to long for this
                        // comparison.
                        if (sessionId == id) {
                            SessionManager.getInstance().stopPortForwarding(id);
                        }
                    }
                    // An update result below 1 is treated as no row updated and ends in the error
                    // toast.
                    if (AppComponent.getInstance().getPFApiAdapter().putItem(rule) < 1) {
                        throw new SQLiteConstraintException();
                    }
                    AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                    getFragmentManager().popBackStack();
                }
            }
        } catch (SQLiteConstraintException e) {
            showToast(R.string.toast_this_rule_has_already_existed);
        }
    }

    public void toggleHelpView() {
        // 800 is the height of the rule-type help image at the 1200 px design width.
        int heightHelpView = applyHelpHeight(helpView, 800);

        if (helpView.isShown()) {
            HelpAnimator.collapse(helpView, underHelpLayout, parentLayout, heightHelpView, 500);
        } else {
            HelpAnimator.expand(helpView, underHelpLayout, parentLayout, heightHelpView, 500);

            // Once the expanded view is about to draw, this one-shot listener removes itself and
            // scales the height again.
            helpView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    helpView.getViewTreeObserver().removeOnPreDrawListener(this);
                    applyHelpHeight(helpView, 800);
                    return true;
                }
            });
        }
    }

    /**
     * True when the picker's hideChooser returns false.
     */
    public boolean isHostMissing() {
        return !hostPicker.hideChooser();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hides any open help image, because its height was scaled to the previous window width.
        super.onConfigurationChanged(newConfig);
        if (boundAddressHelpView.isShown()) {
            boundAddressHelpView.setVisibility(View.GONE);
        }
        if (helpView.isShown()) {
            helpView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edit mode is chosen here: a rule under the key written by newInstance replaces the empty
        // form. The host picker is also created here, so onCreateView can attach it.
        if (getArguments() != null && getArguments().containsKey("bundle_pf_key")) {
            rule = getArguments().getParcelable("bundle_pf_key");
            ruleForm = new PortForwardingViewModel(rule);
        }
        initHostPicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The order matters: the picker is attached to the inflated view before showSelectedHost
        // selects the saved host. bindViews must run before setUpAboutListener, which uses
        // ruleTypeAboutButton.
        View contentView = inflateContent(inflater, container);
        hostPicker.attachTo((ViewGroup) contentView.findViewById(R.id.host_picker_root));
        showSelectedHost();
        bindViews(contentView);
        setUpAboutListener();
        Analytics.getInstance().sendScreenName(getString(getTitleResId()));
        bindEditFields(contentView);
        return wrapWithLayout(contentView, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the creation timer each time the screen starts.
        startTime = System.currentTimeMillis();
    }

    /**
     * Presenter bound into the layout, whose showHelp toggles the bound-address help image. It
     * sets the image and scales its height from a 430 px source, then expands or collapses it. A
     * one-shot pre-draw listener scales it once more on the next frame.
     */
    public class BoundAddressHelper {
        public void showHelp(View view) {
            boundAddressHelpView.setActualImageResource(R.drawable.pf_help_bound_address);

            boundAddressHelpView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    boundAddressHelpView.getViewTreeObserver().removeOnPreDrawListener(this);
                    applyHelpHeight(boundAddressHelpView, 430);
                    return true;
                }
            });

            int heightHelpView = applyHelpHeight(boundAddressHelpView, 430);

            if (boundAddressHelpView.isShown()) {
                HelpAnimator.collapse(boundAddressHelpView, boundAddressLayout, parentLayout, heightHelpView, 500);
            } else {
                HelpAnimator.expand(boundAddressHelpView, boundAddressLayout, parentLayout, heightHelpView, 500);
            }
        }
    }
}
