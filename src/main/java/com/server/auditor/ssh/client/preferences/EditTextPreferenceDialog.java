/*
 * Shows an AlertDialog for editing one numeric preference, with the field prefilled from
 * SharedPreferences and a unit label beside it. show() replaces the OK button's handler so that
 * the input is checked in turn for emptiness, integer format and the min..max range, with errors
 * shown on the field. Only valid text is passed to the change listener, and the dialog then
 * closes. The dialog never writes the value itself; that is left to the listener.
 */
package com.server.auditor.ssh.client.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public class EditTextPreferenceDialog implements DialogInterface.OnClickListener {

    private Preference preference;
    private AlertDialog dialog;
    /**
     * Must be set through setChangeListener before the user presses OK with valid input, because
     * it is called without a null check.
     */
    public Preference.OnPreferenceChangeListener changeListener;
    private MaterialEditText editText;
    private Context context;
    private int minValue;
    private int maxValue;
    private int defaultValue;
    private SharedPreferences prefs;

    /**
     * Shows validation errors on editText; it is created in createView.
     */
    private MaterialEditTextValidator validator;

    public EditTextPreferenceDialog(Context context,
                                    Preference preference,
                                    int unitsRes,
                                    int minValue,
                                    int maxValue,
                                    int defaultValue) {
        this.context = context;
        // prefs and preference are assigned before createView, because createView reads both to
        // prefill the field.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.preference = preference;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        final View view = createView(context, unitsRes);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Both buttons use this class as their listener; OK is rebound in show().
        builder.setTitle(preference.getTitleRes())
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(view);
        dialog = builder.create();
    }

    private View createView(Context context, int unitsRes) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text_preference, null);

        TextView textViewUnits = (TextView) view.findViewById(R.id.textViewUnit);
        textViewUnits.setText(unitsRes);

        editText = (MaterialEditText) view.findViewById(R.id.editTextPreference);
        // Stored values are strings, so the int default is converted and both cases fill the field
        // the same way.
        String storedText = prefs.getString(preference.getKey(), Integer.toString(defaultValue));
        editText.setText(storedText);

        validator = new MaterialEditTextValidator(editText);
        return view;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        // Nothing happens when the dialog is already showing.
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        dialog.show();

        // Replace the default handler so the dialog stays open while the input is invalid
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after show(), so the listener is installed here rather
        // than in the constructor.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && chain stops at the first failing check, so Integer.valueOf in the range
                // check only runs on text that already parsed. Example with range 1..100: "" gets
                // the empty-field error, "abc" or "99999999999" (beyond int) gets the format
                // error, "0" gets the out-of-range message filled with 1 and 100, and "42" passes.
                final boolean validated =
                        validator.validateResource(R.string.settings_empty_field_validation, new Validator<String>() {

                            @Override
                            public boolean isValid(String editableText) {
                                return !editableText.isEmpty();
                            }
                        }) &&
                                validator.validateResource(R.string.error_incorrect_format, new Validator<String>() {

                                    @Override
                                    public boolean isValid(String stringValue) {
                                        try {
                                            Integer.valueOf(stringValue);
                                            return true;
                                        } catch (NumberFormatException e) {
                                            return false;
                                        }
                                    }
                                }) &&
                                validator.validateText(String.format(context.getString(R.string.error_out_of_range), minValue, maxValue), new Validator<String>() {

                                    @Override
                                    public boolean isValid(String stringValue) {
                                        int value = Integer.valueOf(stringValue);
                                        // Inclusive at both ends; & evaluates both sides but gives
                                        // the same result as && here.
                                        return (value >= minValue) & (value <= maxValue);
                                    }
                                });

                if (validated) {
                    // The dialog closes once the listener has been called, whatever the listener
                    // returns.
                    changeListener.onPreferenceChange(preference, editText.getEditableText().toString());
                    dismissDialog();
                }

            }
        });
    }

    public void setChangeListener(Preference.OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            // OK clicks are handled by the listener installed in show(), so nothing is done here.
            case DialogInterface.BUTTON_POSITIVE:
                break;
            // Cancel closes the dialog; dismissDialog skips the call if the dialog is no longer
            // showing.
            case DialogInterface.BUTTON_NEGATIVE:
                dismissDialog();
        }
    }
}
