/*
 * Dialog for building a shortcut group of exactly four keys, either a new group or an edit of an
 * existing ShortcutGroup. The key grid's adapter reports tapped keys, which fill the four slot
 * views in order; backspace empties the last filled slot. selectedKeys is the shared state behind
 * the slots, the save button's look and the saved row. Saving writes the group through the
 * shortcuts database adapter, sets the activity-scoped view model's saved event, and then closes
 * the dialog.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

import java.util.ArrayList;
import java.util.List;

public class CreateShortcutsDialogFragment extends DialogFragment {

    protected TextView titleView;

    private KeyTextView[] keyViews;
    private RecyclerView keyGrid;
    private RecyclerSwipeHelper keyGridHelper;
    private View saveButton;
    private CreateShortcutsViewModel viewModel;
    private ShortcutGroup keyGroup;
    /**
     * Keys chosen so far, in slot order; index i is shown in keyViews[i], and the list never grows
     * past four.
     */
    private List<String> selectedKeys = new ArrayList<>(4);
    private ShortcutsTrainDBAdapter dbAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter();

    /**
     * A null group gives a dialog for a new group, with no arguments set.
     */
    public static CreateShortcutsDialogFragment newInstance(ShortcutGroup group, final Fragment fragment, int position) {
        CreateShortcutsDialogFragment dialog = new CreateShortcutsDialogFragment();
        dialog.keyGroup = group;
        // The group is kept in the arguments too, so a recreated dialog still edits it.
        if (group != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", group.getLocalId());
            args.putStringArray("group_keys", group.getKeys());
            args.putDouble("group_order", group.getOrder());
            dialog.setArguments(args);
        }
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The field is null after recreation, so the group is rebuilt from the saved arguments. A
        // fresh instance keeps the object passed to newInstance.
        if (keyGroup == null && args != null) {
            keyGroup = new ShortcutGroup(args.getLong("group_id"), args.getStringArray("group_keys"), args.getDouble("group_order"));
        }
        // Existing keys are copied only when the group has exactly four; any other count starts
        // with no keys selected. Empty strings are copied too, so a partial row loaded this way
        // fills all four slots but is not complete.
        if (keyGroup != null && keyGroup.getKeys().length == 4) {
            for (int i = 0; i < keyGroup.getKeys().length; i++) {
                selectedKeys.add(i, keyGroup.getKeys()[i]);
            }
        }
    }


    private void setupKeyGrid(View layout) {
        keyGrid = (RecyclerView) layout.findViewById(R.id.grid_view_keys);
        ShortcutsAdapter adapter = new ShortcutsAdapter(getActivity(), new ShortcutsAdapter.OnKeyClickListener() {
            @Override
            public void onClick(String key) {
                // A tapped key is added to the next free slot, at index size minus one after the
                // add. For example, with two keys chosen the third goes to keyViews[2]. A key
                // already chosen shows a toast, and a tap when four are chosen is ignored.
                if(!selectedKeys.contains(key)){
                    if(selectedKeys.size() < 4){
                        selectedKeys.add(key);
                        KeyStyler.applyScheme("Non Terminal Light", keyViews[selectedKeys.size() - 1]);
                        KeyStyler.setKey("Non Terminal Light", keyViews[selectedKeys.size() - 1], key, selectedKeys.size());
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.shortcut_already_in_group, Toast.LENGTH_SHORT).show();
                }

                // Runs on every tap, including ignored ones, so the save button's look always
                // matches selectedKeys.
                updateSaveButton();
            }
        });
        keyGrid.setAdapter(adapter);
    }

    private boolean saveShortcut() {
        if (isComplete()) {
            // No group, or one without a positive local id, is inserted as a new row. Its order is
            // the smallest stored order minus 100, so with a minimum of 0 the new row gets -100,
            // the lowest order.
            if (keyGroup == null || keyGroup.getLocalId() <= 0) {
                double order = dbAdapter.getMinOrder() - 100;
                ShortcutsTrainDBModel shortcutsTrainDBModel = new ShortcutsTrainDBModel(selectedKeys.toArray(new String[4]), order);
                dbAdapter.add(shortcutsTrainDBModel);
            } else {
                // An existing group keeps its id and order; only its keys are replaced before the
                // row is rewritten by local id.
                keyGroup.setKeys(selectedKeys.toArray(new String[0]));
                ShortcutsTrainDBModel shortcutsTrainDBModel = new ShortcutsTrainDBModel(keyGroup);
                dbAdapter.editByLocalId(keyGroup.getLocalId(), shortcutsTrainDBModel.toContentValues());
            }

            // Observers of the activity-scoped view model learn of the save through this event.
            viewModel.getSavedEvent().setValue(true);

            return true;
        }

        return false;
    }

    /**
     * Complete means four entries, none null or empty. For example, a group loaded as [a, b, "",
     * ""] has four entries but is not complete.
     */
    private boolean isComplete() {
        if(selectedKeys.size() == 4){
            for (String selectedKey : selectedKeys) {
                if (TextUtils.isEmpty(selectedKey)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * The button stays clickable when incomplete; the lowered alpha only signals this, and a tap
     * then shows the empty-keys toast.
     */
    private void updateSaveButton() {
        if (isComplete()) {
            saveButton.setAlpha(1f);
        } else {
            saveButton.setAlpha(0.5f);
        }
    }

    /**
     * When the isTablet resource is true the dialog is dismissed; otherwise the fragment manager's
     * back stack is popped.
     */
    private void closeDialog() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false);
        layout.setFitsSystemWindows(!getResources().getBoolean(R.bool.isTablet));

        // Scoped to the activity, so other fragments of the same activity get this same view model
        // and its saved event.
        viewModel = ViewModelProviders.of(getActivity()).get(CreateShortcutsViewModel.class);

        titleView = (TextView) layout.findViewById(R.id.shortcuts_dialog_title);
        // The grid is set up before keyViews exists. This works because the adapter's click
        // handler reads keyViews only when a key is tapped.
        setupKeyGrid(layout);

        keyViews = new KeyTextView[]{
                (KeyTextView) layout.findViewById(R.id.key_edit1),
                (KeyTextView) layout.findViewById(R.id.key_edit2),
                (KeyTextView) layout.findViewById(R.id.key_edit3),
                (KeyTextView) layout.findViewById(R.id.key_edit4)};

        for (KeyTextView keyView: keyViews) {
            keyView.setState(KeyTextView.KeyState.Initial);
        }

        // For an edited group, each non-empty selected key is drawn into its slot. Empty entries
        // leave the slot in its initial state.
        if (keyGroup != null) {
            titleView.setText(R.string.shortcuts_edit_group_title);
            for (int i = 0; i < selectedKeys.size(); i++) {
                String key = selectedKeys.get(i);
                if (!TextUtils.isEmpty(key)) {
                    KeyStyler.applyScheme("Non Terminal Light", keyViews[i]);
                    KeyStyler.setKey("Non Terminal Light", keyViews[i], key, 0);
                }
            }
        }


        TextView backspace = (TextView) layout.findViewById(R.id.key_backspace);
        KeyStyler.applyScheme("Non Terminal Light", backspace);
        KeyStyler.setIcon(backspace, R.drawable.ic_backspace_black);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the view of the last filled slot, then drops that key, so the slot index
                // is computed while the list still includes it. Nothing happens when no key is
                // chosen.
                if(selectedKeys.size() > 0){

                    KeyStyler.applyScheme("Non Terminal Light", keyViews[selectedKeys.size() - 1]);
                    KeyStyler.setKey("Non Terminal Light", keyViews[selectedKeys.size() - 1], "", selectedKeys.size());
                    selectedKeys.remove(selectedKeys.size() - 1);
                    updateSaveButton();
                }
            }
        });

        View cancelButton = layout.findViewById(R.id.cancel);
        saveButton = layout.findViewById(R.id.save);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean result = saveShortcut();
                    if (result) {
                        closeDialog();
                    } else {
                        //Show alert about empty keys
                        Toast.makeText(getContext(), R.string.shortcuts_edit_empty_error_toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Called after saveButton is assigned, because it reads that field; a prefilled complete
        // group starts fully opaque.
        updateSaveButton();
        keyGridHelper = new RecyclerSwipeHelper();
        keyGridHelper.attach(getActivity(), keyGrid, getActivity().getResources().getDimensionPixelSize(R.dimen.key_column_width));
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Detaches the swipe helper that onCreateView attached to the key grid.
        keyGridHelper.detach();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to fill the screen, makes its background transparent, and
        // pads its decor view with the dialog padding dimensions.
        if (null != getDialog()) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int padding = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_paddings);
                int paddingTop = (int) getResources().getDimension(R.dimen.create_shortcut_dialog_padding_top);
                getDialog().getWindow().getDecorView().setPadding(padding, paddingTop, padding, padding);
            }
        }
    }

}
