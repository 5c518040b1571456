/*
 * Splits the message cursor into groups by the bucket that AppUtils.getDateGroup gives the date in
 * column 1, and names each group's header. isGroupStart compares a row with the row before it, and
 * getGroupTitle turns the bucket code into a string resource.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.database.Cursor;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;

public class DateGroupAdapter extends MessageListAdapter {

    public DateGroupAdapter(Context context, MessageSelectionListener l) {
        super(context, l);
    }

    @Override
    protected final boolean isGroupStart(Cursor c, int pos) {
        // The date is read before the cursor moves, and every path returns with the cursor back at
        // pos.
        final long date = c.getLong(1);
        // When there is no previous row (pos 0), the row always opens a group.
        if (!c.moveToPosition(pos-1)) {
            c.moveToPosition(pos);
            return true;
        }
        final long oldDate = c.getLong(1);
        c.moveToPosition(pos);
        // A header appears only where the bucket changes: rows in buckets 1, 1, 2 get headers at
        // positions 0 and 2.
        return AppUtils.getDateGroup(oldDate) != AppUtils.getDateGroup(date);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.message_item;
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.message_item_group_start;
    }

    @Override
    protected final int getGroupTitle(Cursor c) {
        int res = 0;
		switch (AppUtils.getDateGroup(c.getLong(1))) {
            case 1:
                res = R.string.message_list_group_header_today;
                break;
            case 2:
                res = R.string.message_list_group_header_yesterday;
                break;
            case 3:
                res = R.string.message_list_group_header_this_week;
                break;
            case 4:
                res = R.string.message_list_group_header_from_future;
                break;
            case 5:
                res = R.string.message_list_group_header_two_week;
                break;
            case 6:
                res = R.string.message_list_group_header_three_week;
                break;
            case 7:
                res = R.string.message_list_group_header_four_week;
                break;
            // Any bucket code outside 1 to 7 gets the older-than-month title.
            default:
                res = R.string.message_list_group_header_older_than_month;
        }
        return res;
    }
}
