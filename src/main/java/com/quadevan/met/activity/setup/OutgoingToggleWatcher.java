/*
 * Tracks edits to a field of AccountEditOutgoing through the uriParsed flag. The before and after
 * callbacks do nothing.
 */
package com.quadevan.met.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

final class OutgoingToggleWatcher implements TextWatcher {

    final AccountEditOutgoing outgoingEdit;
    
    OutgoingToggleWatcher(AccountEditOutgoing accountEditOutgoing) {
        outgoingEdit = accountEditOutgoing;
    }
    
    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // A change made while updatingPort is set leaves uriParsed false; any other change sets it
        // true.
        outgoingEdit.uriParsed = !outgoingEdit.updatingPort;
    }
}
