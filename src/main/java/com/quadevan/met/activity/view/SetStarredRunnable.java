package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class SetStarredRunnable implements Runnable {
    
    final MessageListFragment2 outer;
    final Set selectedIds;
    final boolean starredBoolean;
    
    SetStarredRunnable(MessageListFragment2 messageListFragment2,
            Set selectedIds2, boolean flagged) {
        outer = messageListFragment2;
        selectedIds = selectedIds2;
        starredBoolean = flagged;
    }
    
    @Override
    public final void run() {
        // Every selected message gets the same starred value fixed at construction; nothing is
        // toggled per message.
        MailSync.getInstance(outer.getActivity()).setStarred(selectedIds,
                starredBoolean);
    }
}
