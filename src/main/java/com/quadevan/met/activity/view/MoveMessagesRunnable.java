package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class MoveMessagesRunnable implements Runnable {
        
    final MessageListFragment2 outer;
    final boolean inbox;
    final Set selectedIds;
    
    MoveMessagesRunnable(MessageListFragment2 outer,
            boolean inbox, Set selectedIds) {
        this.outer = outer;
        this.inbox = inbox;
        this.selectedIds = selectedIds;
    }

    @Override
    public final void run() {
        // inbox takes precedence; otherwise messages outside spam and trash go to folder 4, the
        // trash, and those in spam or trash are deleted for good.
        if(inbox) {
            MailSync.getInstance(outer.getActivity())
                .setFolder(selectedIds, 1);
        } else if(!outer.tab.isSpam() && !outer.tab.isTrash()) {
            MailSync.getInstance(outer.getActivity())
                .setFolder(selectedIds, 4);
        } else {
            MailSync.getInstance(outer.getActivity())
                .deleteForever(selectedIds);
        }
    }
}
