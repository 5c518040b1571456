/*
 * Multi-address autocomplete field that reports invalid email addresses with an inline error. Its
 * own ValidatorWrapper stays installed, and any validator supplied later is placed inside that
 * wrapper instead.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.quadevan.contacts.R;

public class EmailAddressView extends AppCompatMultiAutoCompleteTextView {
    private final ValidatorWrapper validatorHolder;
    /**
     * Starts true, so no error shows before the first validation.
     */
    protected boolean validated = true;

    public EmailAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        validatorHolder = new ValidatorWrapper(this);
        // super is called because this class's setValidator only sets the delegate.
        super.setValidator(validatorHolder);
    }
    
    @Override
    public void performValidation() {
        // Reset before each pass, so the error appears only if validated is cleared during the
        // super call.
        validated = true;
        super.performValidation();
        setError(validated ? null : getContext().getString(R.string.ac_message_edit_invalid_email));
    }
    
    @Override
    public void setValidator(AutoCompleteTextView.Validator validator) {
        // Validators set from outside only replace the delegate, so the wrapper itself is never
        // swapped out.
        validatorHolder.delegate = validator;
    }
}
