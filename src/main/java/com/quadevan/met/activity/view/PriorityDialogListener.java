/*
 * Applies the choice made in the priority dialog for one sender. The clicked label is matched to a
 * significance: top gives 3, low gives 2 and no gives 1; any other text returns without changes.
 * Afterwards it signals changes on the inbox, unread-inbox and star header lists and asks MailSync
 * to refresh everything.
 */
package com.quadevan.met.activity.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.storage.MailSync;

final class PriorityDialogListener implements
        android.content.DialogInterface.OnClickListener {
    final MessageListFragment outer;
    final CharSequence[] options;
    final ContactSyncManager contactSyncManager;
    final String sender;

    PriorityDialogListener(MessageListFragment fragment, CharSequence[] options, ContactSyncManager contactSyncManager, String sender) {
        outer = fragment;
        this.options = options;
        this.contactSyncManager = contactSyncManager;
        this.sender = sender;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is an index into the same array the dialog was built from.
        CharSequence option = options[which];
        int newValue;
        // Matching is by text against the current string resources, so these must be the labels
        // the fragment put in the dialog.
        if (option.equals(outer.getString(R.string.ac_main_tab_caption_top_long))) {
            newValue = 3;
        } else if (option.equals(outer.getString(R.string.ac_main_tab_caption_low_long))) {
            newValue = 2;
        } else {
            if (!option.equals(outer.getString(R.string.ac_main_tab_caption_no_long))) {
                return;
            }
            newValue = 1;
        }
        contactSyncManager.setSignificance(sender, newValue);
        ContentResolver cr = outer.getActivity().getContentResolver();
        // notifyChange tells content observers of these three list URIs that their data is stale.
        cr.notifyChange(Uri.withAppendedPath(
                MessageUris.headerListUri, "inbox"), null, false);
        cr.notifyChange(Uri.withAppendedPath(
                MessageUris.headerListUnreadUri, "inbox"), null, false);
        cr.notifyChange(Uri.withAppendedPath(
                MessageUris.headerListUri, "star"), null, false);
        MailSync.getInstance(outer.getActivity()).refreshAll();
    }
}
