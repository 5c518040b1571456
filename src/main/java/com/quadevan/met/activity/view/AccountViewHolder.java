/*
 * Caches the title TextView of an account row so that adapters can set its text without searching
 * the view again.
 */
package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.TextView;

import com.quadevan.contacts.R;

final class AccountViewHolder {
   public TextView labelView;

   public AccountViewHolder(View view) {
      labelView = (TextView) view.findViewById(R.id.title);
   }
}
