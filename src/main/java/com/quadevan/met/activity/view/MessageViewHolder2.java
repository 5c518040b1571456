/*
 * Caches the five widgets of a message row along with its id, star and selection state. The
 * constructor sends star and select clicks to the click listener and row touches to the touch
 * listener, then stores itself as the row's tag so adapters can reuse it.
 */
package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevan.contacts.R;

/**
 * Used in {@link MessageListAdapter2} to quick access to widgets in message list item view
 */
final class MessageViewHolder2 {
    /**
     * These three fields are set when the row is bound and read by click handling.
     */
    public boolean starred;
    public boolean selected;
    public long messageId;

    TextView dateView;

    TextView topText;

    TextView bottomText;

    ImageView starView;

    ImageView selectView;

    public MessageViewHolder2(View v, View.OnClickListener clickListener, View.OnTouchListener touchListener) {
        dateView = (TextView) v.findViewById(R.id.date);
		topText = (TextView) v.findViewById(R.id.top_text);
		bottomText = (TextView) v.findViewById(R.id.bottom_text);
		starView = (ImageView) v.findViewById(R.id.message_starred);
		selectView = (ImageView) v.findViewById(R.id.message_selected);
		starView.setOnClickListener(clickListener);
		selectView.setOnClickListener(clickListener);
		v.setOnTouchListener(touchListener);
		// Setting the tag is what lets newChildView create a holder without keeping a reference to
		// it.
		v.setTag(this);
    }
}
