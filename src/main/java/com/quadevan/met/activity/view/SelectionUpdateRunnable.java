package com.quadevan.met.activity.view;

import android.database.Cursor;

import com.quadevan.met.storage.MailSync;

import java.util.HashSet;
import java.util.Set;

final class SelectionUpdateRunnable implements Runnable {
    
    final MessageListFragment2 outer;
    final Set selectedIds;
    
    SelectionUpdateRunnable(MessageListFragment2 outer,
            Set selectedIds) {
        this.outer = outer;
        this.selectedIds = selectedIds;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        // anyUnread sets both the value passed to setRead and which column-5 value marks a row for
        // change.
        boolean anyUnread = outer.hasFlagged(selectedIds, 5, true);
        MailSync mailSync = MailSync.getInstance(outer.getActivity());
        // Collect the selected rows whose column 5 still holds the value being switched away from.
        Set matchingIds = new HashSet();
        Cursor cursor = outer.adapter.getCursor();
        if(cursor != null && !cursor.isClosed()) {
            // Rewinds to before the first row, because the cursor is shared with the adapter and
            // may be positioned anywhere.
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if(selectedIds.contains(id) && cursor.getInt(5) == (anyUnread ? 1 : 0)) {
                    matchingIds.add(id);
                }
            }
        }
        // Called with an empty set when the cursor is null or closed.
        mailSync.setRead(matchingIds, anyUnread);
    }
}
