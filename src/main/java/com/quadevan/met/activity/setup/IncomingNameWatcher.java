/*
 * Attached as a TextWatcher on a field of AccountEditIncoming. Each text change makes
 * AccountEditIncoming recompute whether its next button is enabled. The before and after callbacks
 * do nothing.
 */
package com.quadevan.met.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

final class IncomingNameWatcher implements TextWatcher {
    
    final AccountEditIncoming incomingEdit;
    
    IncomingNameWatcher(AccountEditIncoming accountEditIncoming) {
        incomingEdit = accountEditIncoming;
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
        incomingEdit.updateNextEnabled();
    }
}
