/*
 * Toggles the read state of the checked messages on a worker thread. If any checked row has 1 in
 * column 5, those rows are passed to setRead with true; otherwise the rows holding 0 get false.
 * For example, rows 1 and 2 holding 1 and 0 give setRead({1}, true).
 */
package com.quadevan.met.activity.view;

import android.database.Cursor;

import com.quadevan.met.storage.MailSync;

import java.util.HashSet;
import java.util.Set;

final class ToggleReadTask implements Runnable {
	final MessageListFragment outer;
	final Set selectedIds;

	ToggleReadTask(MessageListFragment fragment, Set set) {
		outer = fragment;
		selectedIds = set;
	}

	@Override
	public final void run() {
		boolean anyUnread = this.outer.anySelectedHasFlag(this.selectedIds, 5,
				true);
		MailSync sync = MailSync.getInstance(this.outer.getActivity());
		// only the selected messages whose column 5 matches anyUnread are changed
		Set<Long> toChange = new HashSet<Long>();
		Cursor cursor = this.outer.adapter.getMergedCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				if (this.selectedIds.contains(id)
						&& cursor.getInt(5) == (anyUnread ? 1 : 0)) {
					toChange.add(id);
				}
			}
		}
		// An empty or closed cursor leaves toChange empty, and setRead is still called with it.
		sync.setRead(toChange, anyUnread);
	}
}
