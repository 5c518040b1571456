package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

/**
 * Maps a ticked item back to a folder by display name and gives it the role.
 */
final class FolderCheckListener
  implements DialogInterface.OnMultiChoiceClickListener
{
  final AccountEditFolders activity;
  final CharSequence[] choices;
  final int role;

  FolderCheckListener(AccountEditFolders activity, CharSequence[] choices, int role)
  {
    this.activity = activity;
    this.choices = choices;
    this.role = role;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which, boolean isChecked)
  {
    Folder folder = null;
    FolderList folders = this.activity.folders;
    String folderName = this.choices[which].toString();
    // The first folder whose display name matches, ignoring case, is used.
    for (int i = 0; i < folders.size(); i++)
    {
      folder = folders.getFolder(i);
      if (folder.displayName.equalsIgnoreCase(folderName)) {
        break;
      }
      folder = null;
    }
    // the inbox keeps its type even when unchecked
    if (!isChecked && !"inbox".equalsIgnoreCase(folder.name))
    {
      // -1 clears the role of an unchecked folder.
      folder.type = -1;
      return;
    }
    folder.type = this.role;
  }
}
