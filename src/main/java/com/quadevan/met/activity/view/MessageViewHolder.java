/*
 * Holds one message row's views, plus the message id, starred and selected state from its last
 * bind. The constructor looks up the views, routes star and check clicks and whole-row touches to
 * the given listeners, and tags the row with itself. MessageListAdapter uses that tag to find the
 * holder again.
 */
package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevan.contacts.R;

final class MessageViewHolder {
   TextView dateView;
   TextView topTextView;
   TextView bottomTextView;
   /**
    * Found only in header layouts and null in plain item rows, so bindView checks it before use.
    */
   TextView groupHeaderView;   
   /**
    * May also be null, and bindView checks it before use.
    */
   TextView priorityView;
   ImageView starView;
   ImageView checkView;   
   public boolean starred;

   public boolean selected;
   public long messageId;

   public MessageViewHolder(View view, View.OnClickListener clickListener, View.OnTouchListener touchListener) {
      dateView = (TextView) view.findViewById(R.id.date);
      topTextView = (TextView) view.findViewById(R.id.top_text);
      bottomTextView = (TextView) view.findViewById(R.id.bottom_text);
      groupHeaderView = (TextView) view.findViewById(R.id.message_item_group_header);
      priorityView = (TextView) view.findViewById(R.id.message_priority);
      if (this.groupHeaderView != null) {
         groupHeaderView.setOnClickListener(new GroupHeaderClickListener(this));
      }
      starView = (ImageView) view.findViewById(R.id.message_starred);
      checkView = (ImageView) view.findViewById(R.id.message_selected);
      starView.setOnClickListener(clickListener);
      checkView.setOnClickListener(clickListener);
      view.setOnTouchListener (touchListener);
      view.setTag(this);
   }
}
