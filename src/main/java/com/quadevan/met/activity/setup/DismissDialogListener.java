/*
 * Click handler that dismisses dialog 1 of the AccountAdd activity it holds, whichever button was
 * pressed.
 */
package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

final class DismissDialogListener
  implements DialogInterface.OnClickListener
{
  final AccountAdd activity;

  DismissDialogListener(AccountAdd activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.dismissDialog(1);
  }
}
