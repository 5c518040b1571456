package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.List;

/**
 * markRead holds the starred value, passed unchanged to setStarred off the UI thread.
 */
final class StarSingleTask implements Runnable {
	final MessageListFragment outer;
	final List messageIds;
	final boolean markRead;

	StarSingleTask(MessageListFragment fragment, List ids, boolean starred) {
		outer = fragment;
		messageIds = ids;
		markRead = starred;
	}

	@Override
	public final void run() {
		MailSync.getInstance(this.outer.getActivity()).setStarred(
				this.messageIds, this.markRead);
	}
}
