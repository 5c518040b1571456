/*
 * Runs on a thread started by the fragment's setStarred and passes the single-id list and star
 * flag to MailSync, using the fragment's activity.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.List;

final class StarUpdateTask implements Runnable {
    final MessageListFragment2 fragment;
    final List ids;
    final boolean starred;

    StarUpdateTask(MessageListFragment2 fragment, List ids, boolean starred) {
        this.fragment = fragment;
        this.ids = ids;
        this.starred = starred;
    }

    @Override
    public final void run() {
        MailSync.getInstance(fragment.getActivity()).setStarred(ids, starred);
    }
}
