package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

/**
 * Maps a ticked item back to a folder by display name and gives it the role in position.
 */
final class FolderCheckListener
  implements DialogInterface.OnMultiChoiceClickListener
{
  final AccountEditFolders folders;
  final CharSequence[] choices;
  final int position;

  FolderCheckListener(AccountEditFolders folders, CharSequence[] choices, int position)
  {
    this.folders = folders;
    this.choices = choices;
    this.position = position;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which, boolean isChecked)
  {
    Folder folder = null;
    FolderList folders = this.folders.folders;
    String foldername = this.choices[which].toString();
    // The first folder whose display name matches, ignoring case, is used.
    for (int i = 0; i < folders.size(); i++)
    {
      folder = folders.getFolder(i);
      if (folder.displayName.equalsIgnoreCase(foldername)) {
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
    folder.type = this.position;
  }
}
