/*
 * Runs on a thread started by the fragment and passes the ids and read flag to MailSync, using the
 * fragment's activity.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.List;

final class ReadUpdateTask implements Runnable {
    final MessageListFragment2 fragment;
    final List ids;
    final boolean read;

    ReadUpdateTask(MessageListFragment2 fragment, List ids, boolean read) {
        this.fragment = fragment;
        this.ids = ids;
        this.read = read;
    }

    @Override
    public final void run() {
        MailSync.getInstance(fragment.getActivity()).setRead(ids, read);
    }
}
