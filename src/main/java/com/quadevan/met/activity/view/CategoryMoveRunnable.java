/*
 * Runs the follow-up of a category change off the UI thread. It either moves the clicked message
 * to folder 1, the inbox, or asks MailSync to refresh everything.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Collections;

final class CategoryMoveRunnable implements Runnable {
    
    final CategoryClickListener parent;
    final boolean toInbox;
    
    CategoryMoveRunnable(CategoryClickListener parent,
            boolean toInbox) {
        this.parent = parent;
        this.toInbox = toInbox;
    }

    @Override
    public final void run() {
        MailSync mailSync = MailSync.getInstance(parent.outer.getActivity());
        if(toInbox) {
            // Only the message that was clicked moves; other messages from the same sender stay
            // where they are.
            mailSync.setFolder(Collections.singletonList(Long.valueOf(parent.header.rowId)),
                    1);
        } else {
            mailSync.refreshAll();
        }
    }
}
