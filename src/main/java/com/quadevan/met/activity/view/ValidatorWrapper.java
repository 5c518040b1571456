/*
 * Acts as the auto-complete validator for an EmailAddressView: every call to fixText clears the
 * owner's validated flag and returns the text unchanged. Validity is decided by an optional
 * delegate, and is true when no delegate is set.
 */
package com.quadevan.met.activity.view;

import android.widget.AutoCompleteTextView;

final class ValidatorWrapper implements AutoCompleteTextView.Validator {

	final EmailAddressView owner;
	AutoCompleteTextView.Validator delegate;

	protected ValidatorWrapper(EmailAddressView owner) {
		this.owner = owner;
		this.delegate = null;
	}

	@Override
	public final CharSequence fixText(CharSequence text) {		
		this.owner.validated = false;
		
		return text;
	}	

	@Override
	public final boolean isValid(CharSequence text) {		
		if (this.delegate == null) {
			return true;
		} else {
			return this.delegate.isValid(text);
		}
	}

}
