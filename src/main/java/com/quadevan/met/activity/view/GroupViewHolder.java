package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.TextView;

import com.quadevan.contacts.R;

/**
 * Used in {@link MessageListAdapter2} to quick access to widgets in group parent view
 */
final class GroupViewHolder {
    TextView groupNameView;
    TextView unreadCountView;

    /**
     * Caches the name and count views. The caller stores this holder as the view's tag.
     */
    public GroupViewHolder(View v) {
		groupNameView = (TextView) v.findViewById(R.id.group_name);
		unreadCountView = (TextView)v.findViewById(R.id.group_unread_count);
	}
}
