/*
 * Sets or clears the starred state on every selected message through MailSync, when run off the UI
 * thread.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class SetStarredRunnable implements Runnable {
    
    final MessageListFragment2 outer;
    final Set selectedIds;
    final boolean starred;
    
    SetStarredRunnable(MessageListFragment2 outer,
            Set selectedIds, boolean starred) {
        this.outer = outer;
        this.selectedIds = selectedIds;
        this.starred = starred;
    }
    
    @Override
    public final void run() {
        // The activity is fetched at run time, so it may be null if the fragment has detached by
        // then.
        MailSync.getInstance(outer.getActivity()).setStarred(selectedIds,
                starred);
    }
}
