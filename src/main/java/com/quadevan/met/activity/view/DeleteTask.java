package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class DeleteTask implements Runnable {
    final MessageListFragment outer;
    final boolean restore;
    final Set selectedIds;

    DeleteTask(MessageListFragment fragment, boolean restore, Set set) {
        outer = fragment;
        this.restore = restore;
        selectedIds = set;
    }

    @Override
    public final void run() {
        // Restoring sets folder 1; otherwise tabs whose helper has folder 2 or 6 delete the
        // messages for good, and every other tab sets folder 4, the trash.
        if (restore)
            MailSync.getInstance(outer.getActivity()).setFolder(selectedIds, 1);
        else if (outer.messagesHelper.isSpam() || outer.messagesHelper.isTrash())
            MailSync.getInstance(outer.getActivity()).deleteForever(selectedIds);
        else
            MailSync.getInstance(outer.getActivity()).setFolder(selectedIds, 4);
    }
}
