/*
 * Applies the category picked in a dialog to a message's sender. The chosen label is turned back
 * into a category number, stored through ContactSyncManager, and observers of the inbox, unread
 * inbox and star header lists are notified. The move or refresh then runs on a new thread via
 * CategoryMoveRunnable.
 */
package com.quadevan.met.activity.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.messages.MessageUris;

final class CategoryClickListener implements DialogInterface.OnClickListener {
    
    final MessageListFragment2 outer;
    final CharSequence[] items;
    final ContactSyncManager contactSyncManager;
    final String sender;
    final MessageHeader header;
    
    CategoryClickListener(MessageListFragment2 outer,
            CharSequence[] items, ContactSyncManager contactSyncManager,
            String sender, MessageHeader header) {
        this.outer = outer;
        this.items = items;
        this.contactSyncManager = contactSyncManager;
        this.sender = sender;
        this.header = header;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which indexes the same items array the dialog was built from.
        CharSequence item = items[which];
        int newCategory;
        // Matched by display text against the captions CategoryAdapter lists, giving 3, 2 or 1. A
        // label matching none ends the click with no change.
        if(item.equals(outer.getString(R.string.ac_main_tab_caption_top_long))) {
            newCategory = 3;
        } else if(item.equals(outer.getString(R.string.ac_main_tab_caption_low_long))) {
            newCategory = 2;
        } else if(item.equals(outer.getString(R.string.ac_main_tab_caption_no_long))) {
            newCategory = 1;
        } else {
            return;
        }
        // Stored per sender, so the new category affects every message from that address.
        contactSyncManager.setSignificance(sender, newCategory);
        // The notifications are sent on the UI thread, before the background work starts.
        ContentResolver contentResolver = outer.getActivity().getContentResolver();
        contentResolver.notifyChange(Uri.withAppendedPath(MessageUris.headerListUri, "inbox"), null, false);
        contentResolver.notifyChange(Uri.withAppendedPath(MessageUris.headerListUnreadUri, "inbox"), null, false);
        contentResolver.notifyChange(Uri.withAppendedPath(MessageUris.headerListUri, "star"), null, false);
        // From the spam tab, picking category 3 or 2 moves the message back to the inbox; picking
        // 1, or any other tab, only refreshes.
        boolean toInbox = outer.tab.isSpam() && newCategory != 1;
        new Thread(new CategoryMoveRunnable(this, toInbox)).start();
    }
}
