/*
 * Keeps a port-forwarding rule form and a PortForwardingViewModel in sync in both directions, and
 * shows a help action through a presenter. Setters and observable change callbacks only set bits
 * in dirtyFlags and request a rebind; executeBindings later reads and clears those bits and
 * updates just the views whose inputs changed. The rule type string picks the hints, labels and
 * floating labels of both port fields, whether the host row is shown, the host caption and the IME
 * action of the local port field. The four edit fields write back into the view model through
 * inverse listeners, which are attached on the first full rebind.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingFragment;
import com.server.auditor.ssh.client.models.viewmodels.PortForwardingViewModel;

public class PortForwardingCreateFragmentBinding extends ViewDataBinding  {

    /**
     * No included layouts, so mapBindings resolves every view from this layout alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps view ids that have no binding expression to their slots, 11 to 19, in the bindings
     * array; slots 0 to 10 are found through their binding tags.
     */
    @Nullable
    private static final SparseIntArray viewIds;
    static {
        viewIds = new SparseIntArray();
        viewIds.put(R.id.pf_card_view, 11);
        viewIds.put(R.id.pf_parent_layout, 12);
        viewIds.put(R.id.rule_type_layout, 13);
        viewIds.put(R.id.rule_type_title, 14);
        viewIds.put(R.id.pf_rule_type_about, 15);
        viewIds.put(R.id.pf_under_help, 16);
        viewIds.put(R.id.host_picker_root, 17);
        viewIds.put(R.id.bound_address_layout, 18);
        viewIds.put(R.id.pf_help_bound_address_imgage_view, 19);
    }
    @NonNull
    public final ImageView helpHostImage;
    @NonNull
    public final LinearLayout boundAddressLayout;
    @NonNull
    public final MaterialEditText boundAddressEdit;
    @NonNull
    public final MaterialEditText destHostEdit;
    @NonNull
    public final MaterialEditText destPortEdit;
    @NonNull
    public final MaterialEditText localPortEdit;
    @NonNull
    public final FrameLayout hostPickerRoot;
    @NonNull
    public final LinearLayout hostLayout;
    /**
     * Root view of the layout, slot 0; kept private because only its tag is touched here.
     */
    @NonNull
    private final ScrollView rootScrollView;
    @NonNull
    private final TextInputLayout hostInputLayout;
    @NonNull
    public final CardView cardView;
    @NonNull
    public final SimpleDraweeView boundAddressHelpImage;
    @NonNull
    public final SimpleDraweeView ruleTypeImage;
    @NonNull
    public final LinearLayout parentLayout;
    @NonNull
    public final ImageView ruleTypeAboutImage;
    @NonNull
    public final LinearLayout underHelpLayout;
    @NonNull
    public final LinearLayout ruleTypeLayout;
    @NonNull
    public final TextView ruleTypeTitle;
    @NonNull
    public final TextView ruleTypeText;
    @NonNull
    public final TextView hostText;
    /**
     * Source of the help click handler; setting it marks bit 0x2 dirty.
     */
    @Nullable
    private PortForwardingFragment.BoundAddressHelper presenter;
    @Nullable
    private RuleDBModel rule;
    @Nullable
    private PortForwardingViewModel viewModel;
    @Nullable
    private ArrayAdapter adapter;
    /**
     * Runs when the bound address text changes; copies the text into the view model, and drops the
     * change if no view model is set yet.
     */
    private InverseBindingListener boundAddressListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String value = TextViewBindingAdapter.getTextString(boundAddressEdit);
            PortForwardingViewModel viewModel = PortForwardingCreateFragmentBinding.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setBoundAddress(value);
            }
        }
    };
    private InverseBindingListener destHostListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String value = TextViewBindingAdapter.getTextString(destHostEdit);
            PortForwardingViewModel viewModel = PortForwardingCreateFragmentBinding.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setDestHost(value);
            }
        }
    };
    /**
     * Port fields go through PortForwardingViewModel.getPort, so the view model receives an
     * Integer rather than the raw text.
     */
    private InverseBindingListener destPortListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            Integer value = PortForwardingViewModel.getPort(destPortEdit);
            PortForwardingViewModel viewModel = PortForwardingCreateFragmentBinding.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setDestPort(value);
            }
        }
    };
    private InverseBindingListener localPortListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            Integer value = PortForwardingViewModel.getPort(localPortEdit);
            PortForwardingViewModel viewModel = PortForwardingCreateFragmentBinding.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setLocalPort(value);
            }
        }
    };
    /**
     * Created on first need in executeBindings and then reused; withPresenter swaps its presenter
     * on each rebind.
     */
    private ClickListener clickListener;

    /**
     * Bit set of pending updates: 0x1 view model replaced, 0x2 presenter replaced, 0x10 to 0x100
     * single view model properties, 0x200 everything. Starts with all bits set, but the
     * constructor at once narrows it to 0x200.
     */
    private  long dirtyFlags = -1L;

    /**
     * Passing 1 to the superclass reserves one observable slot, local field id 0, which
     * setViewModel fills.
     */
    public PortForwardingCreateFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Builds a 20-slot array of the layout's views; each cast below must match the view type
        // at that slot or the constructor throws ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, includes, viewIds);
        this.helpHostImage = (ImageView) bindings[10];
        // Clears the binding tag so the view's tag is free for other uses once it has been
        // located.
        this.helpHostImage.setTag(null);
        this.boundAddressLayout = (LinearLayout) bindings[18];
        this.boundAddressEdit = (MaterialEditText) bindings[9];
        this.boundAddressEdit.setTag(null);
        this.destHostEdit = (MaterialEditText) bindings[6];
        this.destHostEdit.setTag(null);
        this.destPortEdit = (MaterialEditText) bindings[4];
        this.destPortEdit.setTag(null);
        this.localPortEdit = (MaterialEditText) bindings[8];
        this.localPortEdit.setTag(null);
        this.hostPickerRoot = (FrameLayout) bindings[17];
        this.hostLayout = (LinearLayout) bindings[7];
        this.hostLayout.setTag(null);
        this.rootScrollView = (ScrollView) bindings[0];
        this.rootScrollView.setTag(null);
        this.hostInputLayout = (TextInputLayout) bindings[5];
        this.hostInputLayout.setTag(null);
        this.cardView = (CardView) bindings[11];
        this.boundAddressHelpImage = (SimpleDraweeView) bindings[19];
        this.ruleTypeImage = (SimpleDraweeView) bindings[2];
        this.ruleTypeImage.setTag(null);
        this.parentLayout = (LinearLayout) bindings[12];
        this.ruleTypeAboutImage = (ImageView) bindings[15];
        this.underHelpLayout = (LinearLayout) bindings[16];
        this.ruleTypeLayout = (LinearLayout) bindings[13];
        this.ruleTypeTitle = (TextView) bindings[14];
        this.ruleTypeText = (TextView) bindings[1];
        this.ruleTypeText.setTag(null);
        this.hostText = (TextView) bindings[3];
        this.hostText.setTag(null);
        // Ties this binding to the root view so later lookups from that view find it.
        setRootTag(root);
        // Schedules the first full rebind, which also attaches the text listeners.
        invalidateAll();
    }

    /**
     * Rejects any view whose tag is not this layout's tag, which guards against binding the wrong
     * layout.
     */
    @NonNull
    public static PortForwardingCreateFragmentBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/port_forwarding_create_fragment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PortForwardingCreateFragmentBinding(bindingComponent, view);
    }

    /**
     * 0x200 is the bit every branch of executeBindings also tests, so the next pass refreshes all
     * views and reattaches listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x200L;
        }
        requestRebind();
    }

    /**
     * Any bit still set means a rebind is pending; the flags are read under the same lock the
     * setters use.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by variable id; an unknown id returns false and changes nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (8 == variableId) {
            setPresenter((PortForwardingFragment.BoundAddressHelper) variable);
        }
        else if (20 == variableId) {
            setAdapter((ArrayAdapter) variable);
        }
        else if (19 == variableId) {
            setRule((RuleDBModel) variable);
        }
        else if (18 == variableId) {
            setViewModel((PortForwardingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Marks only the click listener binding dirty (0x2), so the next pass touches only the help
     * image's click handler.
     */
    public void setPresenter(@Nullable PortForwardingFragment.BoundAddressHelper presenter) {
        this.presenter = presenter;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    /**
     * Stores the value only; no flag is set and executeBindings never reads it, so no view
     * changes.
     */
    public void setRule(@Nullable RuleDBModel rule) {
        this.rule = rule;
    }
    /**
     * Registers the new view model in observable slot 0 so its property changes reach
     * onFieldChange. Bit 0x1 is part of every view model mask, so all view model based views
     * refresh on the next pass.
     */
    public void setViewModel(@Nullable PortForwardingViewModel viewModel) {
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    /**
     * Stores the value only; nothing in executeBindings reads it.
     */
    public void setAdapter(@Nullable ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only slot 0, the view model, is observed; changes from any other slot are ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((PortForwardingViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a view model property id into one dirty bit. Id 0, a whole-object change, sets 0x1 and
     * refreshes everything from the view model; 23 sets 0x10 (rule type), 12 sets 0x20 (dest
     * port), 9 sets 0x40 (dest host), 17 sets 0x80 (local port), 3 sets 0x100 (bound address).
     * Unknown ids return false and request nothing.
     */
    private boolean onChangeViewModel(PortForwardingViewModel viewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 23) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    dirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    dirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    dirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies and zeroes the flags under lock, so a change that arrives during this pass sets fresh
     * bits and triggers another pass rather than being lost. Every getter and view call is guarded
     * by a mask of its own bit plus 0x1 and 0x200.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Integer viewModelDestPort = null;
        String viewModelBoundAddress = null;
        String hostTextResourcesGetString = null;
        int viewModelHostVisibility = 0;
        boolean viewModelRuleTypeEqualsDynamicRule = false;
        String destPortEditHint = null;
        String destPortEditFloatingLabelText = null;
        String destPortEditRemoteOrDynamicHint = null;
        String destPortEditRemoteOrDynamicLabel = null;
        String viewModelRuleType = null;
        PortForwardingFragment.BoundAddressHelper presenter = this.presenter;
        int localPortImeOptions = 0;
        Integer viewModelLocalPort = null;
        PortForwardingViewModel viewModel = this.viewModel;
        boolean viewModelRuleTypeEqualsRemoteRule = false;
        boolean viewModelRuleTypeEqualsLocalRule = false;
        String viewModelDestHost = null;
        ClickListener presenterClickListener = null;
        String localPortEditHint = null;
        String localPortEditFloatingLabelText = null;

        // A null presenter leaves presenterClickListener null, and the click handler is then
        // removed from the help image.
        if ((dirtyFlags & 0x202L) != 0) {

                if (presenter != null) {
                    if (this.clickListener == null) {
                        this.clickListener = new ClickListener();
                    }
                    presenterClickListener = this.clickListener.withPresenter(presenter);
                }
        }
        // 0x3f1 is the union of every view model dependent mask.
        if ((dirtyFlags & 0x3f1L) != 0) {
                if ((dirtyFlags & 0x221L) != 0) {

                        if (viewModel != null) {
                            viewModelDestPort = viewModel.getDestPort();
                        }
                }
                if ((dirtyFlags & 0x281L) != 0) {

                        if (viewModel != null) {
                            viewModelLocalPort = viewModel.getLocalPort();
                        }
                }
                if ((dirtyFlags & 0x301L) != 0) {

                        if (viewModel != null) {
                            viewModelBoundAddress = viewModel.getBoundAddress();
                        }
                }
                // Rule type drives most of the form. A null view model or null rule type leaves
                // all three comparisons false, which renders like a dynamic rule without hiding
                // the host row: port label "port", dynamic hint, host shown.
                if ((dirtyFlags & 0x211L) != 0) {

                        if (viewModel != null) {
                            viewModelRuleType = viewModel.getRuleType();
                        }

                        if (viewModelRuleType != null) {
                            viewModelRuleTypeEqualsDynamicRule = viewModelRuleType.equals("Dynamic Rule");
                            viewModelRuleTypeEqualsLocalRule = viewModelRuleType.equals("Local Rule");
                            viewModelRuleTypeEqualsRemoteRule = viewModelRuleType.equals("Remote Rule");
                        }
                    // The bits set from here to the end of this block are used only inside this
                    // pass to choose which remote-or-dynamic strings to look up; they never
                    // survive into this.dirtyFlags.
                    if((dirtyFlags & 0x211L) != 0) {
                        if(viewModelRuleTypeEqualsDynamicRule) {
                                dirtyFlags |= 0x800L;
                                dirtyFlags |= 0x20000L;
                        }
                        else {
                                dirtyFlags |= 0x400L;
                                dirtyFlags |= 0x10000L;
                        }
                    }
                    // A non-local rule sets 0x1000 and 0x4000, which enable the dest port hint and
                    // label lookups further down.
                    if((dirtyFlags & 0x211L) != 0) {
                        if(viewModelRuleTypeEqualsLocalRule) {
                                dirtyFlags |= 0x2000L;
                                dirtyFlags |= 0x8000L;
                                dirtyFlags |= 0x800000L;
                                dirtyFlags |= 0x8000000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                                dirtyFlags |= 0x4000L;
                                dirtyFlags |= 0x400000L;
                                dirtyFlags |= 0x4000000L;
                        }
                    }
                    // These bits for remote versus not are set, but only
                    // viewModelRuleTypeEqualsRemoteRule itself picks the strings below.
                    if((dirtyFlags & 0x1000L) != 0) {
                        if(viewModelRuleTypeEqualsRemoteRule) {
                                dirtyFlags |= 0x80000L;
                        }
                        else {
                                dirtyFlags |= 0x40000L;
                        }
                    }
                    if((dirtyFlags & 0x211L) != 0) {
                        if(viewModelRuleTypeEqualsRemoteRule) {
                                dirtyFlags |= 0x200000L;
                        }
                        else {
                                dirtyFlags |= 0x100000L;
                        }
                    }
                    if((dirtyFlags & 0x4000L) != 0) {
                        if(viewModelRuleTypeEqualsRemoteRule) {
                                dirtyFlags |= 0x2000000L;
                        }
                        else {
                                dirtyFlags |= 0x1000000L;
                        }
                    }
                        // Example for "Dynamic Rule": the caption becomes dynamic_host and
                        // visibility 8 (View.GONE) hides the host row; any other type shows it (0,
                        // View.VISIBLE) with host_from.
                        hostTextResourcesGetString = viewModelRuleTypeEqualsDynamicRule ? hostText.getResources().getString(R.string.dynamic_host) : hostText.getResources().getString(R.string.host_from);
                        viewModelHostVisibility = viewModelRuleTypeEqualsDynamicRule ? 8 : 0;
                        // The local port field swaps roles for a local rule: with "Local Rule" it
                        // is captioned port_to with the dest port hint, otherwise port_from with
                        // the local port hint.
                        localPortEditHint = viewModelRuleTypeEqualsLocalRule ? localPortEdit.getResources().getString(R.string.hint_dest_port) : localPortEdit.getResources().getString(R.string.hint_local_port);
                        localPortEditFloatingLabelText = viewModelRuleTypeEqualsLocalRule ? localPortEdit.getResources().getString(R.string.port_to) : localPortEdit.getResources().getString(R.string.port_from);
                        // 6 is IME_ACTION_DONE, 5 is IME_ACTION_NEXT
                        localPortImeOptions = viewModelRuleTypeEqualsRemoteRule ? 6 : 5;
                }
                if ((dirtyFlags & 0x241L) != 0) {

                        if (viewModel != null) {
                            viewModelDestHost = viewModel.getDestHost();
                        }
                }
        }
        // Reached only for non-local rules. "Remote Rule" gives hint_dest_port; a dynamic or
        // unknown type gives hint_pf_dynamic_local.
        if ((dirtyFlags & 0x1000L) != 0) {
            if(viewModelRuleTypeEqualsRemoteRule) {
                destPortEditRemoteOrDynamicHint = destPortEdit.getResources().getString(R.string.hint_dest_port);
            }
            else {
                destPortEditRemoteOrDynamicHint = destPortEdit.getResources().getString(R.string.hint_pf_dynamic_local);
            }
        }
        if ((dirtyFlags & 0x4000L) != 0) {
            if(viewModelRuleTypeEqualsRemoteRule) {
                destPortEditRemoteOrDynamicLabel = destPortEdit.getResources().getString(R.string.port_to);
            }
            else {
                destPortEditRemoteOrDynamicLabel = destPortEdit.getResources().getString(R.string.port);
            }
        }
        // Final dest port texts. "Local Rule" gives hint_local_port and port_from. "Remote Rule"
        // gives hint_dest_port and port_to. "Dynamic Rule" gives hint_pf_dynamic_local and port.
        if ((dirtyFlags & 0x211L) != 0) {
            destPortEditHint = viewModelRuleTypeEqualsLocalRule ? destPortEdit.getResources().getString(R.string.hint_local_port) : destPortEditRemoteOrDynamicHint;
            destPortEditFloatingLabelText = viewModelRuleTypeEqualsLocalRule ? destPortEdit.getResources().getString(R.string.port_from) : destPortEditRemoteOrDynamicLabel;
        }
        // Also runs on 0x200, so a full rebind re-applies the current listener or clears it with
        // null.
        if ((dirtyFlags & 0x202L) != 0) {

            this.helpHostImage.setOnClickListener(presenterClickListener);
        }
        // Static hints and the two-way listeners are applied only on a full rebind; later property
        // changes leave them in place.
        if ((dirtyFlags & 0x200L) != 0) {

            this.boundAddressEdit.setHint(this.boundAddressEdit.getResources().getString(R.string.hint_pf_bound_address));
            this.boundAddressEdit.setFloatingLabelText(this.boundAddressEdit.getResources().getString(R.string.bound_address_text));
            // The inverse listener is the last argument, so each text change calls it and the
            // typed value flows back into the view model.
            TextViewBindingAdapter.setTextWatcher(this.boundAddressEdit, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, boundAddressListener);
            this.destHostEdit.setHint(this.destHostEdit.getResources().getString(R.string.hint_dest_host));
            TextViewBindingAdapter.setTextWatcher(this.destHostEdit, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, destHostListener);
            TextViewBindingAdapter.setTextWatcher(this.destPortEdit, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, destPortListener);
            TextViewBindingAdapter.setTextWatcher(this.localPortEdit, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, localPortListener);
        }
        // Writing view model values back into the fields fires the text watchers, which call the
        // setters again with the same value.
        if ((dirtyFlags & 0x301L) != 0) {

            TextViewBindingAdapter.setText(this.boundAddressEdit, viewModelBoundAddress);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            TextViewBindingAdapter.setText(this.destHostEdit, viewModelDestHost);
        }
        // Rule type updates are applied together so the hints, visibility, image and captions
        // always match the same rule type value.
        if ((dirtyFlags & 0x211L) != 0) {

            this.destPortEdit.setHint(destPortEditHint);
            this.destPortEdit.setFloatingLabelText(destPortEditFloatingLabelText);
            this.localPortEdit.setHint(localPortEditHint);
            this.localPortEdit.setFloatingLabelText(localPortEditFloatingLabelText);
            this.hostLayout.setVisibility(viewModelHostVisibility);
            this.hostInputLayout.setVisibility(viewModelHostVisibility);
            // Picks the rule type icon from the rule type string; a null rule type is passed
            // through as is.
            PortForwardingFragment.bindRuleTypeImage(this.ruleTypeImage, viewModelRuleType);
            TextViewBindingAdapter.setText(this.ruleTypeText, viewModelRuleType);
            TextViewBindingAdapter.setText(this.hostText, hostTextResourcesGetString);
            // setImeOptions is applied only when the build SDK level is 3 or above.
            if(getBuildSdkInt() >= 3) {

                this.localPortEdit.setImeOptions(localPortImeOptions);
            }
        }
        // Ports go through the static setPort helper rather than setText, so a null Integer is
        // handled by that helper.
        if ((dirtyFlags & 0x221L) != 0) {

            PortForwardingViewModel.setPort(this.destPortEdit, viewModelDestPort);
        }
        if ((dirtyFlags & 0x281L) != 0) {

            PortForwardingViewModel.setPort(this.localPortEdit, viewModelLocalPort);
        }
    }
    /**
     * Forwards help image clicks to whichever presenter the last rebind supplied.
     */
    public static class ClickListener implements View.OnClickListener{
        private PortForwardingFragment.BoundAddressHelper presenter;
        /**
         * Returns null for a null presenter, so the caller installs no listener instead of one
         * whose presenter is missing.
         */
        public ClickListener withPresenter(PortForwardingFragment.BoundAddressHelper value) {
            this.presenter = value;
            return this.presenter == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.presenter.showHelp(arg0); 
        }
    }
}
