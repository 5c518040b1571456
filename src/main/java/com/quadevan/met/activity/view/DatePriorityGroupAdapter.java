/*
 * Keeps the date grouping and titles of DateGroupAdapter but swaps in the item and header layouts
 * that carry priority.
 */
package com.quadevan.met.activity.view;

import android.content.Context;

import com.quadevan.contacts.R;

public final class DatePriorityGroupAdapter extends DateGroupAdapter {

    public DatePriorityGroupAdapter(Context context, MessageSelectionListener l) {
        super(context, l);
    }

    @Override
    protected final int getItemLayout() {
        return R.layout.message_item_with_priority;
    }

    @Override
    protected final int getHeaderLayout() {
        return R.layout.message_item_group_start_with_priority;
    }
}
