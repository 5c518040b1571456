/*
 * Runs on a worker thread and passes the fragment's copied selection and the starred flag to
 * MailSync.setStarred in one call.
 */
package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.Set;

final class SetSelectedStarredTask implements Runnable {
	final MessageListFragment outer;
	final Set selectedIds;
	final boolean starred;

	SetSelectedStarredTask(MessageListFragment fragment, Set set,
			boolean starred) {
		outer = fragment;
		selectedIds = set;
		this.starred = starred;
	}

	@Override
	public final void run() {
		MailSync.getInstance(this.outer.getActivity()).setStarred(this.selectedIds, this.starred);
	}
}
