/*
 * Moves the copied set of selected ids to folder 3 through MailSync, on a thread that the fragment
 * starts.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class SpamTask implements Runnable {
	final MessageListFragment outer;
	final Set selectedIds;

	SpamTask(MessageListFragment fragment, Set set) {
		outer = fragment;
		selectedIds = set;
	}

	@Override
	public final void run() {
		MailSync.getInstance(this.outer.getActivity()).setFolder(this.selectedIds, 3);
	}
}
