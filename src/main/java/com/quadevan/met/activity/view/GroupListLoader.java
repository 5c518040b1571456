/*
 * Loads the contact groups for the grouped inbox on a background thread: one ContactGroup per row
 * of the app's contacts query, named and then sorted. The result is cached, so a restart can
 * deliver it without a new query. A content observer on the inbox header URI marks the data as
 * changed so that the next start reloads. onReset drops both the cache and the observer.
 */
package com.quadevan.met.activity.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.messages.ContactUris;
import com.quadevan.met.messages.MessageUris;

import java.util.Collections;

public final class GroupListLoader extends AsyncTaskLoader {
	/**
	 * Columns are read by index in loadGroups: id, name, sender field, category floored at zero,
	 * and the summed unread flags.
	 */
	private static final String[] GROUP_PROJECTION = {
		"contacts._id",
		"contacts.name",
		"message_headers.field_from",
		"max(0, contacts.category)",
		"sum(message_headers.flag_unread)" };
	
	final Loader.ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private GroupList groups;

	public GroupListLoader(Context context) {
		super(context);
	}

	/**
	 * The list is cached even when it is not passed on, so onStartLoading() can deliver it later.
	 */
	private void deliverGroups(GroupList groups) {
		this.groups = groups;
		if (isStarted()) {
			super.deliverResult(groups);
		}
	}

	private GroupList loadGroups() {
		
		GroupList groups = null;
		
		ContentResolver contentResolver = getContext().getContentResolver();
		Cursor cursor = contentResolver.query(ContactUris.contactsUri, GROUP_PROJECTION, null, null, null);
		
		// Watches the inbox header URI and all URIs below it, once however often it loads.
		contentResolver.unregisterContentObserver(observer);
		contentResolver.registerContentObserver(Uri.withAppendedPath(MessageUris.headerListUri, "inbox"), true,
				observer);
		// When the query returns no cursor, the loader delivers null.
		if (cursor != null) {
			groups = new GroupList();
			try {
				while (cursor.moveToNext()) {
					String name = cursor.getString(1);
					
					if (name == null) {
						name = "<unknown>";
					}
					
					// When the stored name is only the sender's bare address, the display name
					// taken from the From field is used instead.
					if (name.equals(AddressFormatter.extractAddress(cursor.getString(2)))) {
						name = AddressFormatter.extractDisplayName(cursor.getString(2));
					}
					
					groups.add(new ContactGroup(cursor.getInt(0), name, cursor
							.getInt(3), cursor.getInt(4), cursor.getInt(0)));
				}
			} finally {
				cursor.close();
			}
			// The order comes from ContactGroup's natural ordering.
			Collections.sort (groups);
		}
		
		return groups;
	}

	@Override
	public final void deliverResult(Object data) {
		deliverGroups((GroupList) data);
	}

	@Override
	public final Object loadInBackground() {
		return loadGroups();
	}

	@Override
	protected final void onStartLoading() {
		// Reuses the cached list unless the observer flagged a change since the last load;
		// otherwise it starts a new background load.
		if ((this.groups != null) && (!takeContentChanged())) {
			deliverGroups(this.groups);
		} else {
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected final void onReset() {
		super.onReset();
		getContext().getContentResolver().unregisterContentObserver(observer);
		if (this.groups != null) {
			this.groups.clear();
			this.groups = null;
		}
	}
}
