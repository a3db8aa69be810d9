/*
 * Drives the editable list of port knock steps: a header row, one row per KnockRule and an
 * add-line row, with the row kind chosen per item by ListItem.getViewType. Rule rows show the port
 * or pause value and a protocol spinner. Edits made through the spinner, the value dialog and the
 * remove and add buttons are reported to PortKnockingListener with the row position, not written
 * into the rules here. Drag reordering starts from a row's anchor through the ViewHolderListener
 * and lands in moveItem, which swaps list entries. Stable ids come from counters stored lazily on
 * each ListItem, so moved rows keep their identity.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.knock.KnockProtocol;
import com.server.auditor.ssh.client.knock.KnockRule;

import java.util.Collections;
import java.util.List;

public class PortKnockingAdapter extends RecyclerView.Adapter<PortKnockingAdapter.BaseViewHolder> implements ItemMoveCallback {

    /**
     * Spinner labels, whose index order must match KnockProtocol ordinals: binding selects a label
     * by ordinal, and the spinner callback maps the index back with values()[position].
     */
    private static final String[] typeLabels = new String[3];

    static {
        typeLabels[0] = KnockProtocol.TCP.name() + " Packet";
        typeLabels[1] = KnockProtocol.UDP.name() + " Packet";
        typeLabels[2] = KnockProtocol.Pause.name();
    }

    /**
     * The caller's list is kept as given, not copied, and moveItem reorders it in place.
     */
    private List<ListItem> items;
    private PortKnockingListener listener;
    private ViewHolderListener dragListener;
    /**
     * Last id handed out by getItemId; the first id assigned is 1.
     */
    private int lastItemId = 0;
    /**
     * When set, empty port fields get a required error on their next bind; this setter does not
     * trigger a rebind itself.
     */
    private boolean requiredErrors = false;

    public PortKnockingAdapter(@NonNull List<ListItem> items, PortKnockingListener listener, ViewHolderListener dragListener) {
        this.items = items;
        this.listener = listener;
        this.dragListener = dragListener;
        // Stable ids let RecyclerView track rows across moves, using the values from getItemId.
        setHasStableIds(true);
    }

    /**
     * A touch-down on the anchor starts a drag through dragListener; returning false leaves the
     * event unconsumed.
     */
    private void attachDragListener(final EditableViewHolder holder) {
        holder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN &&
                        dragListener != null) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        // Type 0 is a rule row and needs the editable holder with drag support; header and
        // add-line rows share BaseViewHolder, which wires the add-line button only if the layout
        // has one.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.port_knocking_editable_item_layout, parent, false);
            EditableViewHolder editableViewHolder = new EditableViewHolder(v, listener);
            holder = editableViewHolder;
            attachDragListener(editableViewHolder);
        } else if (viewType == ListItem.LIST_HEADER_TYPE) {
            v = inflater.inflate(R.layout.port_knocking_header_layout, parent, false);
            holder = new BaseViewHolder(v, listener);
        } else {
            v = inflater.inflate(R.layout.add_port_knocking_item_layout, parent, false);
            holder = new BaseViewHolder(v, listener);
        }
        return holder;
    }

    /**
     * Only rule rows are bound here; header and add-line rows need no binding.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            KnockRule rule = items.get(position).rule;
            // Clears any earlier error first, because holders are reused for other rows.
            holder.portField.setError(null);
            // A port of 0 means no value yet, so the field is shown empty.
            if (rule.getPort() != 0) {
                holder.portField.setText(String.valueOf(rule.getPort()));
            } else {
                holder.portField.setText("");
                // The last row is excluded from the error; with a header, two rules and the add
                // row, the size is 4, so positions up to 2 can show it.
                if (requiredErrors && position < items.size() - 1) {
                    holder.portField.setError(holder.itemView.getContext().getString(R.string.required_field));
                }
            }
            holder.typeSpinner.setSelection(rule.getProtocol().ordinal());

            // Pause rows hold a duration, so the label and hint switch between the port text and
            // the time text.
            if (rule.getProtocol() != KnockProtocol.Pause) {
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_port_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_port_title));
            } else {
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_time_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_duration_text));
            }
        }
    }

    public void setRequiredErrors(boolean requiredErrors) {
        this.requiredErrors = requiredErrors;
    }

    /**
     * Nothing can be dropped onto the first or the last row; such a move returns false and leaves
     * the list unchanged.
     */
    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        if (toPosition > 0 && toPosition < (items.size() - 1)) {
            // Adjacent swaps shift every row in between by one; moving from 1 to 3 swaps 1 and 2,
            // then 2 and 3, which leaves the moved item at 3.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            // Notifies with the original pair, so RecyclerView animates a single move.
            notifyItemMoved(fromPosition, toPosition);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are assigned on first request: a negative stored value means none has been given
        // yet, so the counter is bumped and saved on the item, and later calls return that same
        // value.
        if (items.get(position).getPosition() < 0) {
            ++lastItemId;
            items.get(position).setPosition(lastItemId);
        }
        return items.get(position).getPosition();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class ListItem {

        public static final int LIST_HEADER_TYPE = -1;

        /**
         * Holds the stable id used by getItemId, not a view type; -1 means not yet assigned.
         */
        int type = -1;
        KnockRule rule;
        String text;

        public ListItem() {
        }

        public ListItem(KnockRule rule) {
            this.rule = rule;
        }

        public ListItem(String text) {
            this.text = text;
        }

        // header row, add-line row (2) or editable rule row (0)
        int getViewType() {
            // Example: new ListItem("Rules") gives -1, new ListItem() gives 2, and new
            // ListItem(rule) with a non-null rule gives 0.
            return !TextUtils.isEmpty(text) ? LIST_HEADER_TYPE : (rule == null) ? 2 : 0;
        }

        public void setPosition(int type) {
            this.type = type;
        }

        public int getPosition() {
            return type;
        }
    }

    /**
     * Base holder for every row; the rule fields stay null unless EditableViewHolder fills them.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {

        MaterialEditText portField;
        AppCompatSpinner typeSpinner;
        ArrayAdapter<String> typeAdapter;
        PortKnockingListener listener;
        View removeButton;

        BaseViewHolder(View itemView, final PortKnockingListener listener) {
            super(itemView);
            // The add-line button exists only in some layouts, so a missing button is allowed.
            View addLineButton = itemView.findViewById(R.id.add_line_button);
            if (addLineButton != null) {
                addLineButton.setOnClickListener(new AddLineClickListener(listener));
            }
            this.listener = listener;
        }

        static final void handleAddLine(PortKnockingListener listener, View v) {
            listener.onAddLine();
        }
    }

    /**
     * Rule row holder: wires the spinner, value field, remove button and drag anchor, and routes
     * clicks through small listener classes back to its own methods.
     */
    static class EditableViewHolder extends BaseViewHolder {

        View dragAnchor;

        EditableViewHolder(View itemView, PortKnockingListener listener) {
            super(itemView, listener);
            typeSpinner = (AppCompatSpinner) itemView.findViewById(R.id.typeSpinner);
            portField = (MaterialEditText) itemView.findViewById(R.id.portValue);
            removeButton = itemView.findViewById(R.id.removeRule);

            typeAdapter = new ArrayAdapter<>(itemView.getContext(), R.layout.port_knocking_type_spinner_item, typeLabels);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            dragAnchor = itemView.findViewById(R.id.drag_anchor_view);

            typeSpinner.setAdapter(typeAdapter);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the holder's current adapter position, not the spinner index;
                    // NO_POSITION during layout changes skips the report.
                    int currentPosition = getAdapterPosition();
                    if (EditableViewHolder.this.listener != null && currentPosition != RecyclerView.NO_POSITION) {
                        EditableViewHolder.this.listener.onProtocolChanged(currentPosition, KnockProtocol.values()[position]);
                    }
                    // Index 2 is the Pause label, whose value is a duration.
                    if (typeSpinner.getSelectedItemPosition() != 2) {
                        portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_port_title));
                        portField.setHint(portField.getContext().getString(R.string.port_knocking_port_title));
                    } else {
                        portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_time_title));
                        portField.setHint(portField.getContext().getString(R.string.port_knocking_duration_text));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            removeButton.setOnClickListener(new RemoveClickListener(this));
            portField.setOnClickListener(new EditClickListener(this, itemView));
        }

        final void onRemoveClicked(View view) {
            // The report is skipped when the holder has no adapter position.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onRemove(getAdapterPosition());
            }
        }

        final void showEditDialog(View itemView, View v) {
            // The position is captured now and carried into the OK handler, so the report uses the
            // position the row had when the dialog opened.
            final int currentPosition = getAdapterPosition();
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            LinearLayout layout = (LinearLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.port_knocking_edit_field, null);
            MaterialEditText portEdit = (MaterialEditText) layout.findViewById(R.id.text1);
            portEdit.setText(portField.getText());
            builder.setTitle(portField.getContext().getString(R.string.set_value))
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new EditPositiveClickListener(this,portEdit, currentPosition))
                    .setNegativeButton(android.R.string.cancel, DismissClickListener.dismissListener)
                    .show();

            // Focus and forced soft input let the user type at once without tapping the field.
            portEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        /**
         * Validates the dialog text and, on success, copies it to the row field and reports it
         * through onPortChanged. Empty text gets the required error and any other failure gets the
         * item error; in both cases nothing is reported.
         */
        final void onValueEntered(MaterialEditText portEdit, int currentPosition, DialogInterface dialog, int which) {
            portEdit.setError(null);
            String port = portEdit.getText().toString();
            if (TextUtils.isEmpty(port)) {
                portEdit.setError(portEdit.getContext().getString(R.string.required_field));
            } else if (port.length() > 5 || !TextUtils.isDigitsOnly(port) || Integer.valueOf(port) > 65535){
                portEdit.setError(portEdit.getContext().getString(R.string.port_knocking_item_error_text));
            } else {
                portField.setText(portEdit.getText());
                listener.onPortChanged(currentPosition, Integer.valueOf(portEdit.getText().toString()));
            }
        }

        static final void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Implemented by the caller; positions are adapter positions as they were when the action
     * happened.
     */
    public interface PortKnockingListener {
        void onRemove(int position);
        void onAddLine();
        void onPortChanged(int position, int port);
        void onProtocolChanged(int position, KnockProtocol protocol);
    }

}
