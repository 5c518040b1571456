/*
 * Moves every selected message to folder 3 through MailSync. It is meant to run off the UI thread,
 * and reads the fragment's activity only when run.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class MarkSpamRunnable implements Runnable {
    
    final MessageListFragment2 outer;
    final Set selectedIds;
    
    MarkSpamRunnable(MessageListFragment2 outer,
            Set selectedIds) {
        this.outer = outer;
        this.selectedIds = selectedIds;
    }

    @Override
    public final void run() {
        MailSync.getInstance(outer.getActivity())
            .setFolder(selectedIds, 3);
    }
}
