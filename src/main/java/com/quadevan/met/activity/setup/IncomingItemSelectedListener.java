package com.quadevan.met.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * Picking another item in the spinner refreshes both the host and port fields.
 */
final class IncomingItemSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final AccountEditIncoming activity;

  IncomingItemSelectedListener(AccountEditIncoming activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id)
  {
    this.activity.updateHost();
    this.activity.updatePort();
  }
  
  @Override
  public final void onNothingSelected(AdapterView parent) {}
}
