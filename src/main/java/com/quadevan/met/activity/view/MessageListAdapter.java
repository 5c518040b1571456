/*
 * Binds message header rows from a cursor, using a header layout for the first row and for any row
 * where a subclass says a new group begins. It also tracks which message ids the user has checked.
 * Each row gets a MessageViewHolder whose star and check icons click back into this adapter, and
 * touches near either edge of the row are forwarded to those icons. Selection changes and star
 * requests go to the MessageSelectionListener.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;
import com.quadevan.met.messages.AddressFormatter;

import java.util.HashSet;

public abstract class MessageListAdapter extends CursorAdapter implements
		View.OnClickListener, View.OnTouchListener {
	
	/**
	 * May be null, in which case clicks are ignored.
	 */
	MessageSelectionListener listener;
	/**
	 * Survives row recycling: bindView reads each row's check state from this set by message id,
	 * not from the view.
	 */
	final HashSet<Long> selectedIds = new HashSet();
	private LayoutInflater inflater;

	public MessageListAdapter(Context context, MessageSelectionListener listener) {
		super(context, null, 0);
		this.inflater = ((LayoutInflater) context.getApplicationContext()
				.getSystemService("layout_inflater"));

		this.listener = listener;
	}

	protected abstract boolean isGroupStart(Cursor cursor, int position);

	protected abstract int getItemLayout();

	protected abstract int getHeaderLayout();

	protected abstract int getGroupTitle(Cursor cursor);
	
	/**
	 * Has to pick the same layout as newView below, or a recycled view of the wrong layout
	 * gets bound. Type 0 is header, type 1 plain item.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		
		// The first row is always a header; other rows move the cursor there so isGroupStart can
		// test that row.
		if (position != 0) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			if (isGroupStart(cursor, position))
				viewType = 0;
			else
				viewType = 1;
		}
		return viewType;
	}
	
	@Override
	public int getViewTypeCount (){
		return 2;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		// CursorAdapter calls newView with the cursor already on the row being shown, so its
		// position decides between header and item.
		int cursorPosition = cursor.getPosition();
		int viewMode = 1;
		if (cursorPosition == 0) {
			viewMode = 0;
		} else if (isGroupStart (cursor, cursorPosition)) {
			viewMode = 0;
		}
		
		int layout = (viewMode == 0) ? getHeaderLayout() : getItemLayout();
		
		View view = this.inflater.inflate(layout, parent, false);
		// The holder tags the view with itself and wires up the listeners, so the new instance
		// need not be kept here.
		new MessageViewHolder(view, this, this);
		
		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		MessageViewHolder holder = (MessageViewHolder) view.getTag();
		if (holder == null) {
			holder = new MessageViewHolder (view, this, this);
		}
		
		String topLine;
		String bottomLine;
		
		// Columns 7, 8 and 9 are summed; any positive total makes the line "To: " plus the
		// recipient from column 4, instead of the sender from column 3.
		if ((cursor.getInt(9) + cursor.getInt(7) + cursor.getInt(8)) > 0) {
			bottomLine = "To: " + AddressFormatter.extractDisplayName(cursor.getString(4));
		} else {
			bottomLine = AddressFormatter.extractDisplayName(cursor.getString(3));
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		topLine = cursor.getString(2);
		if ((topLine == null) || (topLine.length() == 0)) {
			topLine = "(No subject)";
		}
		
		// By default the sender goes on top and the subject below; the list_by_subject preference
		// keeps the subject on top.
		if (!preferences.getBoolean("list_by_subject", false)) {
			String temp = bottomLine;
			bottomLine = topLine;
			topLine = temp;
		}
		
		holder.topTextView.setText(topLine);
		holder.bottomTextView.setText(bottomLine);
		
		long millis = cursor.getLong(1);
		holder.dateView.setText(AppUtils.formatDate (context, millis));
		
		if (holder.groupHeaderView != null) {
			holder.groupHeaderView.setText(getGroupTitle(cursor));
		}
		
		// A non-zero column 5 selects the unread styles for all three texts.
		if (cursor.getInt(5) != 0) {
			holder.topTextView.setTextAppearance(context, R.style.MessageListItem_TopLine_Unreaded);
			holder.bottomTextView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Unreaded);
			holder.dateView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Unreaded);
		} else {
			holder.topTextView.setTextAppearance(context, R.style.MessageListItem_TopLine_Readed);
			holder.bottomTextView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Readed);
			holder.dateView.setTextAppearance(context, R.style.MessageListItem_BottomLine_Readed);
		}
		
		holder.messageId = cursor.getLong(0);
		holder.starred = cursor.getInt(6) == 1;
		holder.selected = selectedIds.contains(holder.messageId);
		
		holder.starView.setImageResource(holder.starred ? R.drawable.star_on : R.drawable.star_off);
		holder.checkView.setImageResource(holder.selected ? R.drawable.message_list_check_on : R.drawable.message_list_check_off);
		if (holder.priorityView != null) {
			// Column 10 picks the row background: the values 2 and 3 each have their own drawable,
			// and any other value gets the default one.
			switch (cursor.getInt(10)){
				case 2:
					holder.priorityView.setBackgroundResource (R.drawable.message_item_background_low);
					break;
				case 3:
					holder.priorityView.setBackgroundResource (R.drawable.message_item_background_top);
					break;
				default:
					holder.priorityView.setBackgroundResource (R.drawable.message_item_background_other);
					break;
			}
		}
		holder.starView.setTag(holder);
		holder.checkView.setTag(holder);		
	}
	
	@Override
	public void onClick(View view) {

		if (this.listener != null) {
			
			MessageViewHolder viewHolder = (MessageViewHolder) view.getTag();
			
			switch (view.getId()){
			
			case R.id.message_selected:
				// Toggles the check in the holder and in selectedIds together, then passes the
				// listener the new state and the count of checked ids.
				boolean checked = !viewHolder.selected;
				viewHolder.selected = checked;
				
				viewHolder.checkView.setImageResource(viewHolder.selected ? R.drawable.message_list_check_on : R.drawable.message_list_check_off);
				long id = viewHolder.messageId;
				
				if (checked)
					this.selectedIds.add(id);
				else
					this.selectedIds.remove(id);
				
				this.listener.onSelectionChanged(checked, this.selectedIds.size());
				
				break;
				
			case R.id.message_starred:				
				// Only asks the listener to flip the star; the icon changes when the row is bound
				// again from the new data.
				this.listener.setStarred(viewHolder.messageId, !viewHolder.starred);				
				break;
			}			
		}		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		boolean handled = false;		
		
		float pointX = event.getX();
		
		// A touch within 70 pixels of the left edge goes to the check icon, and one within 70 of
		// the right edge goes to the star icon. In either case x is moved to 1 so it falls inside
		// the icon's own bounds. Touches in between return false.
		if (pointX < 70F){
			
			event.setLocation(1F, event.getY());
			MessageViewHolder holder = (MessageViewHolder) view.getTag();
			handled = holder.checkView.onTouchEvent(event);			
			
		}
		else if (view.getWidth() - pointX < 70F){
			
			event.setLocation(1F, event.getY());
			MessageViewHolder holder = (MessageViewHolder) view.getTag();
			handled = holder.starView.onTouchEvent(event);			
		}		
		
		return handled;
	}	
}
