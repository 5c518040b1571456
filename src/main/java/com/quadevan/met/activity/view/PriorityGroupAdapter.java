/*
 * Groups message rows by the value in column 10 and names each header from it. A header starts
 * wherever the value differs from the row before, and the title maps 3, 2 and 1 to the top, low
 * and no captions, with any other value getting the unknown caption.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.database.Cursor;

import com.quadevan.contacts.R;

public final class PriorityGroupAdapter extends MessageListAdapter {

    public PriorityGroupAdapter(Context context, MessageSelectionListener l) {
        super(context, l);
    }

    @Override
    protected final boolean isGroupStart(Cursor c, int pos) {
        final int priority = c.getInt(10);
        // The first row always opens a group; every path leaves the cursor back at pos.
        if (!c.moveToPosition(pos-1)) {
            c.moveToPosition(pos);
            return true;
        }
        final int oldPriority = c.getInt(10);
        c.moveToPosition(pos);
        // Only adjacent rows with equal values share a group, so the same value later in the
        // cursor starts a new header.
        return oldPriority != priority;
    }

    @Override
    protected final int getItemLayout() {
        return R.layout.message_item;
    }

    @Override
    protected final int getHeaderLayout() {
        return R.layout.message_item_group_start;
    }

    @Override
    protected final int getGroupTitle(Cursor c) {
        int res;
        switch (c.getInt(10)) {
            case 3:
                res = R.string.ac_main_tab_caption_top_long;
                break;

            case 2:
                res = R.string.ac_main_tab_caption_low_long;
                break;

            case 1:
                res = R.string.ac_main_tab_caption_no_long;
                break;

            default:
                res = R.string.ac_main_tab_caption_unknown;
        }
        return res;
    }
}
