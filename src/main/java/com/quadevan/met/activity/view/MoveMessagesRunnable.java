package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class MoveMessagesRunnable implements Runnable {
        
    final MessageListFragment2 outer;
    final boolean inbox;
    final Set selectedIds;
    
    MoveMessagesRunnable(MessageListFragment2 messageListFragment2,
            boolean inbox2, Set selectedIds2) {
        outer = messageListFragment2;
        inbox = inbox2;
        selectedIds = selectedIds2;
    }

    @Override
    public final void run() {
        // inbox takes precedence; otherwise messages outside archive and trash go to folder 4, and
        // those in archive or trash go to trash.
        if(inbox) {
            MailSync.getInstance(outer.getActivity())
                .setFolder(selectedIds, 1);
        } else if(!outer.tab.isFolder2() && !outer.tab.isFolder6()) {
            MailSync.getInstance(outer.getActivity())
                .setFolder(selectedIds, 4);
        } else {
            MailSync.getInstance(outer.getActivity())
                .deleteForever(selectedIds);
        }
    }
}
