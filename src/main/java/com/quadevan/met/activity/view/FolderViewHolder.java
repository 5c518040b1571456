/*
 * Caches the icon, name and unread-count views of a folder row, each looked up once by id, so both
 * of FolderAdapter's row kinds bind without searching the view again.
 */
package com.quadevan.met.activity.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevan.contacts.R;

final class FolderViewHolder {
   public ImageView iconView;
   public TextView nameView;
   public TextView unreadView;

   public FolderViewHolder(View view) {
      iconView = (ImageView) view.findViewById(R.id.folder_image);
      nameView = (TextView) view.findViewById(R.id.folder_name);
      unreadView = (TextView) view.findViewById(R.id.folder_unread);
   }
}
