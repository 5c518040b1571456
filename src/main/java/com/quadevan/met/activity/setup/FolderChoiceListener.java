package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

/**
 * which is the folder role: 1 inbox, 2 sent, 3 spam, 4 trash. Other values only close the dialog.
 */
final class FolderChoiceListener
  implements DialogInterface.OnClickListener
{
  final AccountEditFolders folders;
  final int which;

  FolderChoiceListener(AccountEditFolders folders, int which)
  {
    this.folders = folders;
    this.which = which;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int position)
  {
    switch (this.which)
    {
    case 1: 
      this.folders.bindFolderButton(this.folders.inboxButton, this.which);
      break;
    case 2: 
      this.folders.bindFolderButton(this.folders.sentButton, this.which);
      break;
    case 3: 
      this.folders.bindFolderButton(this.folders.spamButton, this.which);
      break;
    case 4: 
      this.folders.bindFolderButton(this.folders.trashButton, this.which);
      break;
    default: 
      break;
    }
    // removeDialog discards the managed dialog, so the next show builds it again.
    this.folders.removeDialog(1);
  }
}
