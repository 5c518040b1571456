/*
 * Holds one tab's query settings and display fields and turns a count query into the tab's status
 * text. setQuery and setUriOverride must run before attachTo, because attachTo starts the loader
 * and onCreateLoader reads those fields. Each status change, including the "..." placeholder, goes
 * to the attached callback. The folder number drives the is* checks, which DeleteTask and the
 * status formatting use.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.quadevan.contacts.R;
import com.quadevan.met.providers.MessagesCursorLoader;
import com.quadevan.met.providers.MessageQueryColumns;

public final class MessagesLoaderHelper implements LoaderManager.LoaderCallbacks {
	public String caption = null;
	String[] projection;
	String selection;
	String[] selectionArgs;
	String sortOrder;
	Uri baseUri;
	String statusText = null;
	/**
	 * When non-null, these replace baseUri and selection in onCreateLoader.
	 */
	private Uri uriOverride = null;
	private String selectionOverride = null;
	public int iconId = -1;
	/**
	 * Compared by the is* methods; DeleteTask uses isSpam and isTrash to choose between permanent
	 * deletion and moving to folder 4.
	 */
	public int folder = 0;
	private MessagesLoaderCallback callback = null;
	private Context context;
	private int loaderId;
	public String emptyText;
	public int pageIndex = 0;

	public MessagesLoaderHelper(Context context, int loaderId) {
		// Keeps the application context, since the helper outlives the context it was built with.
		this.context = context.getApplicationContext();
		this.loaderId = loaderId;
		this.emptyText = context.getString(R.string.ac_main_no_messages_default);
	}

	public MessagesLoaderHelper attachTo(MessagesLoaderCallback callback, LoaderManager loaderManager) {
		this.callback = callback;

		// Shows "..." until the first count arrives, and notifies the callback at once.
		this.setStatus("...");
		loaderManager.initLoader(loaderId, null, this);
		return this;
	}

	private void setStatus(String newStatus) {
		this.statusText = newStatus;
		if (this.callback != null) {
			callback.onDataChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Callbacks for other loader ids are ignored.
		if (loader.getId() == this.loaderId) {
			setStatus("...");
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor c = (Cursor) data;
		if (loader.getId() == this.loaderId) {
			int unreadCounter = 0;
			// Uses column 0 of the first row as the count. A count of 0 sets the status to null.
			// In folder 2 a count of 5 becomes the messages_to_revise string formatted with "5";
			// in any other folder the status is "5".
			c.moveToFirst();
			if (c.getInt(0) != 0) {
				unreadCounter = c.getInt(0);
			}
			String countText = null;
			if (unreadCounter != 0) {
				countText = Integer.toString(unreadCounter);
			}

			if (countText == null) {
				this.setStatus(null);
			} else if (isSpam()) {
				this.setStatus(String
						.format(this.context
								.getString(R.string.messages_to_revise),
								countText));
			} else {
				this.setStatus(countText);
			}
		}

	}

	public MessagesLoaderHelper setQuery(Uri baseUri, String[] projection,
			String selection, String sortOrder) {
		this.baseUri = baseUri;
		this.projection = projection;
		this.selection = selection;
		// A new query clears any earlier selectionArgs.
		this.selectionArgs = null;
		this.sortOrder = sortOrder;
		return this;
	}

	public MessagesLoaderHelper setUriOverride(Uri uri, String selection) {
		this.uriOverride = uri;
		this.selectionOverride = selection;
		return this;
	}

	public boolean isTrash() {
		return this.folder == 6;
	}

	public boolean isSpam() {
		return this.folder == 2;
	}

	public boolean isInbox() {
		return this.folder == 0;
	}

	public boolean isOutbox() {
		return this.folder == 4;
	}

	public boolean isDraft() {
		return this.folder == 5;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (id == this.loaderId) {
			// Always asks for COUNT_PROJECTION with no sort order, using the override URI and
			// selection when they are set.
			return new MessagesCursorLoader(this.context,
					null == uriOverride ? baseUri : uriOverride,
					MessageQueryColumns.COUNT_PROJECTION,
					null == selectionOverride ? selection : selectionOverride,
					selectionArgs, null);
		}
		// Returns null for any other loader id.
		return null;
	}

}
