package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.List;

/**
 * Passes the starred value unchanged to setStarred off the UI thread.
 */
final class StarSingleTask implements Runnable {
	final MessageListFragment outer;
	final List messageIds;
	final boolean starred;

	StarSingleTask(MessageListFragment fragment, List ids, boolean starred) {
		outer = fragment;
		messageIds = ids;
		this.starred = starred;
	}

	@Override
	public final void run() {
		MailSync.getInstance(this.outer.getActivity()).setStarred(
				this.messageIds, this.starred);
	}
}
