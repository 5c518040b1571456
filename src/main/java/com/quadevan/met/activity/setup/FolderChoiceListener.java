/*
 * Button handler for a folder choice dialog: it rebinds the one AccountEditFolders button that
 * matches its role through bindFolderButton, then removes dialog 1 so that it is built anew next
 * time.
 */
package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

/**
 * role is the folder role: 1 inbox, 2 sent, 3 spam, 4 trash. Other values only close the dialog.
 */
final class FolderChoiceListener
  implements DialogInterface.OnClickListener
{
  final AccountEditFolders activity;
  final int role;

  FolderChoiceListener(AccountEditFolders activity, int role)
  {
    this.activity = activity;
    this.role = role;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // role is fixed when the listener is built, and which is ignored, so the same button is
    // rebound whichever item was pressed.
    switch (this.role)
    {
    case 1: 
      this.activity.bindFolderButton(this.activity.inboxButton, this.role);
      break;
    case 2: 
      this.activity.bindFolderButton(this.activity.sentButton, this.role);
      break;
    case 3: 
      this.activity.bindFolderButton(this.activity.spamButton, this.role);
      break;
    case 4: 
      this.activity.bindFolderButton(this.activity.trashButton, this.role);
      break;
    default: 
      break;
    }
    this.activity.removeDialog(1);
  }
}
