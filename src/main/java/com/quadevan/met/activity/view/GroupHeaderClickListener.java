package com.quadevan.met.activity.view;

import android.view.View;

/**
 * Attached only when the row layout has a group header.
 */
final class GroupHeaderClickListener implements View.OnClickListener
  {
    final MessageViewHolder holder;

    GroupHeaderClickListener(MessageViewHolder holder)
    {
      this.holder = holder;
    }

    // Swallows clicks on the group header so they do not reach the row.
    @Override
	public final void onClick(View view) {
	}
  }
