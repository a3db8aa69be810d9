/*
 * Runs a Validator over the trimmed text of a MaterialEditText and reflects the result on the
 * field. validateResource and validate both delegate to validateText, which returns the
 * validator's verdict. For a field that hides its underline, the underline is shown while an error
 * is displayed. It is hidden again on the next edit or on a later successful validation.
 */
package com.server.auditor.ssh.client.widget.validation;

import android.support.annotation.NonNull;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

public class MaterialEditTextValidator {

    private MaterialEditText editText;
    /**
     * Captured once at construction, so later changes to the field's underline setting are not
     * seen here.
     */
    private final boolean underlineHidden;

    public MaterialEditTextValidator(@NonNull MaterialEditText editText) {
        this.editText = editText;
        this.underlineHidden = this.editText.isHideUnderline();
    }

    private void showError(String errorText, boolean isTextValid) {
        if (!isTextValid) {
            if (underlineHidden) {
                editText.setHideUnderline(false);
            }
            editText.setError(errorText);
            // A watcher is added on each failed validation. Only the underline is reset when the
            // text changes; the error text is left as the field handles it.
            editText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (underlineHidden) {
                        editText.setHideUnderline(true);
                    }
                }
            });
        } else {
            if (underlineHidden) {
                editText.setHideUnderline(true);
            }
        }
    }

    public boolean validateResource(int errorResource, Validator<String> validator) {
        String errorText = editText.getResources().getString(errorResource);
        return validateText(errorText, validator);
    }

    public boolean validate(Validator<String> validator) {
        // A null error text is passed on to setError unchanged.
        return validateText(null, validator);
    }

    public boolean validateText(String errorText, Validator<String> validator) {
        // A missing validator counts as invalid and leaves the field untouched.
        if (validator == null) return false;
        boolean isTextValid = validator.isValid(editText.getText().toString().trim());
        showError(errorText, isTextValid);
        return isTextValid;
    }
}
