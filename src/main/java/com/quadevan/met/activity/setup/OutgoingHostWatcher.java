/*
 * Attached as a TextWatcher on a field of AccountEditOutgoing. Each text change makes
 * AccountEditOutgoing recompute whether its next button is enabled. The before and after callbacks
 * do nothing.
 */
package com.quadevan.met.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

final class OutgoingHostWatcher implements TextWatcher {
    
    final AccountEditOutgoing outgoingEdit;
    
    OutgoingHostWatcher(AccountEditOutgoing accountEditOutgoing) {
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
        outgoingEdit.updateNextEnabled();
    }
}
