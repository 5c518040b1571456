package com.quadevan.met.providers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.b.h;

public final class MessagesCursorLoader extends h {

	/**
	 * Set after every g() call and consumed by the next f(), so one stop leads to exactly one j()
	 * instead of a normal start.
	 */
	boolean pendingReload = false;

	public MessagesCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	// Reloads once if loading was stopped before, else starts normally
	@Override
	protected final void f() {
		if (pendingReload) {
			pendingReload = false;
			j();
		} else {
			super.f();
		}
	}

	@Override
	protected final void g() {
		super.g();
		pendingReload = true;
	}

}
