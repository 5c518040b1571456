package com.quadevan.met.activity.view;

import com.quadevan.met.storage.MailSync;

import java.util.List;

/**
 * Passes the read value unchanged as the second argument of setRead, off the UI thread.
 */
final class ReadSingleTask implements Runnable {
	final MessageListFragment outer;
	final List messageIds;
	final boolean markRead;

	ReadSingleTask(MessageListFragment fragment, List ids, boolean read) {
		outer = fragment;
		messageIds = ids;
		markRead = read;
	}

	@Override
	public final void run() {
		MailSync.getInstance(this.outer.getActivity()).setRead(
				this.messageIds, this.markRead);
	}
}
