/*
 * Caches a row's title TextView, looked up once by id, so the row can be rebound without another
 * search.
 */
package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.TextView;

import com.quadevan.contacts.R;

final class TitleHolder {
   public TextView titleView;

   public TitleHolder(View view) {
      titleView = (TextView) view.findViewById(R.id.title);
   }
}
