/*
 * Calls AccountEditOutgoing.updatePort on each spinner selection, including the one Android
 * reports when the spinner is first laid out. Losing the selection does nothing.
 */
package com.quadevan.met.activity.setup;

import android.view.View;
import android.widget.AdapterView;

final class OutgoingSpinnerListener implements AdapterView.OnItemSelectedListener {

    final AccountEditOutgoing outgoingEdit;
    
    OutgoingSpinnerListener(AccountEditOutgoing accountEditOutgoing) {
        outgoingEdit = accountEditOutgoing;
    }
    
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        outgoingEdit.updatePort();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
