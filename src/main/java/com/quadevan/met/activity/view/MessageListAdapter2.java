/*
 * Backs an expandable list in which group rows come from ContactGroup objects and child rows show
 * one message each from the cursor. Each child view carries a MessageViewHolder2 as its tag. The
 * adapter itself listens for clicks and touches on those rows, so taps on the select or star icon
 * reach onClick here. checkedIds holds the selected message ids. onClick adds or removes ids,
 * bindChildView reads them to draw checkboxes, and onDataChanged drops ids that are gone and
 * reports the new count to the MessageSelectionListener.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;
import com.quadevan.met.messages.AddressFormatter;

import java.util.HashSet;

/** 
 * Used to display messages summary in a ListView.<br>
 * Aware of {@link ContactGroup}
 * @see ContactGroup
 */
public final class MessageListAdapter2 extends CursorExpandableListAdapter implements View.OnClickListener, View.OnTouchListener {

    // list of non-parent elements, which selected (IDs)
    final HashSet checkedIds = new HashSet();
    private LayoutInflater inflater;
    private MessageSelectionListener listener;

    public MessageListAdapter2(Context context, MessageSelectionListener l, LoaderManager lm) {
		super(context, lm);
		// The inflater comes from the application context, so it does not keep a reference to the
		// passed context.
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listener = l;
	}

    @Override
    protected final View newChildView(ViewGroup parent) {
        // Passing false gives the view its layout params from the parent without adding it, since
        // the list adds the view itself.
        View v = inflater.inflate(R.layout.message_item, parent, false);
        // the holder attaches itself to the view as its tag
        new MessageViewHolder2(v, this, this);
        return v;
    }

    @Override
    public final void onDataChanged() {
        // With nothing selected there is nothing to drop, and the listener is not called.
        if (checkedIds.size() == 0) {
			return;
		}
		Cursor c = getMergedCursor();
		// A missing merged cursor drops the whole selection and reports a count of 0.
		if (c == null) {
			checkedIds.clear();
			listener.onSelectionChanged(false, 0);
			return;
		}

		// The ids still present are collected into a new set, which then replaces checkedIds.
		// Example: selected {5, 9} with cursor ids 5 and 7 leaves {5}, total 2, selected 1, so the
		// listener gets (false, 1).
		HashSet ids = new HashSet();
		// Rewinding to -1 makes the loop start at the first row, wherever the cursor was left.
		c.moveToPosition(-1);
		int totalMessages = 0;
		while (c.moveToNext()) {
			totalMessages++;
			long id = c.getLong(0);
			if (checkedIds.contains(id)) {
				ids.add(id);
			}
		}
		checkedIds.clear();
		checkedIds.addAll(ids);
		int selectedMessages = checkedIds.size();
		// An empty cursor gives 0 == 0, so it reports (true, 0).
		listener.onSelectionChanged(totalMessages == selectedMessages, selectedMessages);
    }

    @Override
    protected final void bindChildView(View view, Context context, Cursor cursor) {
        MessageViewHolder2 holder = (MessageViewHolder2) view.getTag();
		// Views made by newChildView already carry a holder; the fallback covers views that reach
		// here without one.
		if (holder == null) {
			holder = new MessageViewHolder2(view, this, this);
		}
		CharSequence bottomText, topText = null;

		// If columns 7, 8 and 9 add up to more than 0, the line shows "To: " with the name from
		// column 4. Otherwise it shows the name from column 3.
		if (cursor.getInt(7) + cursor.getInt(8) + cursor.getInt(9) > 0) {
			bottomText = "To: " + AddressFormatter.extractDisplayName(cursor.getString(4));
		} else {
			bottomText = AddressFormatter.extractDisplayName(cursor.getString(3));
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String subject = cursor.getString(2);
		if (subject == null || subject.length() == 0) {
			subject = "(No subject)";
		}
		// With "list_by_subject" off (the default), the name line goes on top and the subject
		// below. With it on, the subject goes on top.
		if (pref.getBoolean("list_by_subject", false)) {// by subject
			topText = subject;
		} else {
			topText = bottomText;
			bottomText = subject;
		}
		holder.topText.setText(topText);
		holder.bottomText.setText(bottomText);
		// date/time
		long dateMillis = cursor.getLong(1);
		holder.dateView.setText(AppUtils.formatDate(context, dateMillis));
		// A nonzero column 5 gets the unread styles. Both branches set all three views because
		// recycled rows would otherwise keep the previous row's style.
		if (cursor.getInt(5) != 0) {// unreaded
			holder.topText.setTextAppearance(context, R.style.MessageListItem_TopLine_Unreaded);
			holder.bottomText.setTextAppearance(context, R.style.MessageListItem_BottomLine_Unreaded);
			holder.dateView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Unreaded);
		} else {
			holder.topText.setTextAppearance(context, R.style.MessageListItem_TopLine_Readed);
			holder.bottomText.setTextAppearance(context, R.style.MessageListItem_BottomLine_Readed);
			holder.dateView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Readed);
		}
		holder.messageId = cursor.getLong(0);
		holder.starred = cursor.getInt(6) == 1;
		// The selected state comes from checkedIds, not from the view, so a recycled row shows the
		// right checkbox.
		holder.selected = checkedIds.contains(holder.messageId);
		holder.starView.setImageResource(holder.starred ? R.drawable.star_on : R.drawable.star_off);
		holder.selectView.setImageResource(holder.selected ? R.drawable.message_list_check_on : R.drawable.message_list_check_off);
		// These tags let onClick cast v.getTag() back to this holder for either icon.
		holder.starView.setTag(holder);
		holder.selectView.setTag(holder);
    }

    @Override
    protected final void bindGroupView(View view, ContactGroup group) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		if (holder == null) {
			holder = new GroupViewHolder(view);
			view.setTag(holder);
		}
		holder.groupNameView.setText(group.title);
		int unreadCount = group.count;
		// A count of 0 hides the badge. The other branch makes it visible again, since the view
		// may be recycled from a hidden one.
		if (unreadCount == 0) {
			holder.unreadCountView.setVisibility(View.GONE);
		} else {
			holder.unreadCountView.setVisibility(View.VISIBLE);
			holder.unreadCountView.setText(Integer.toString(unreadCount));
		}
    }

    @Override
    protected final View newGroupView(ViewGroup parent) {
        final View v = inflater.inflate(R.layout.message_item_parent, parent, false);
		v.setTag(new GroupViewHolder(v));
		return v;
    }

    @Override
    public final void onClick(View v) {
        // With no listener, clicks do nothing, not even a local checkbox toggle.
        if (listener == null) {
			return;
		}
		MessageViewHolder2 holder = (MessageViewHolder2) v.getTag();

		switch (v.getId()) {
            case R.id.message_selected:
                // The checkbox and checkedIds change at once. The listener's first argument is
                // this row's new selected state.
                holder.selected = !holder.selected;
                holder.selectView.setImageResource(holder.selected ? R.drawable.message_list_check_on : R.drawable.message_list_check_off);
                long messageId = holder.messageId;
                boolean selected = holder.selected;
                if (selected) {
                    checkedIds.add(messageId);
                } else {
                    checkedIds.remove(messageId);
                }
                listener.onSelectionChanged(selected, checkedIds.size());
                break;

            case R.id.message_starred:
                // Only the listener is asked. holder.starred and the icon stay as they are until
                // the row is bound again.
                listener.setStarred(holder.messageId, !holder.starred);
                break;
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // A touch within 70 px of the left edge goes to selectView, and one within 70 px of the
        // right edge goes to starView. Example: width 480 and x 430 gives 50, so the star gets it.
        // x is set to 1 so the event falls inside the small icon's bounds.
        final float x = event.getX();
        boolean consumed = false;
        if (x < 70) {
            event.setLocation(1, event.getY());
            consumed = ((MessageViewHolder2) v.getTag()).selectView.onTouchEvent(event);
        } else if (v.getWidth() - x < 70) {
            event.setLocation(1, event.getY());
            consumed = ((MessageViewHolder2) v.getTag()).starView.onTouchEvent(event);
        }
        return consumed;
    }
}
