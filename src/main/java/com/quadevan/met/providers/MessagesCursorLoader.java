package com.quadevan.met.providers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public final class MessagesCursorLoader extends CursorLoader {

	/**
	 * Set after every onStopLoading() call and consumed by the next onStartLoading(), so one stop leads to exactly one forceLoad()
	 * instead of a normal start.
	 */
	boolean pendingReload = false;

	public MessagesCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	// Reloads once if loading was stopped before, else starts normally
	@Override
	protected final void onStartLoading() {
		if (pendingReload) {
			pendingReload = false;
			forceLoad();
		} else {
			super.onStartLoading();
		}
	}

	@Override
	protected final void onStopLoading() {
		super.onStopLoading();
		pendingReload = true;
	}

}
