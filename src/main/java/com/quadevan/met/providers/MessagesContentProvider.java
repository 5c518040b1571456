/*
 * Read-only content provider over the messages database. A UriMatcher turns each URI into a table
 * or join, and query builds it with SQLiteQueryBuilder on the shared helper's readable database.
 * The cursor it returns is registered for change notification. A projection of only _count is
 * rewritten to count(*), and insert, update and delete always throw.
 */
package com.quadevan.met.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quadevan.met.messages.MessageUris;

import java.util.HashMap;

public class MessagesContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.quadevan.met.providers.messagescontentprovider");

	private static final UriMatcher uriMatcher;

	private static final int HEADER_LIST = 105;
	private static final int HEADER_LIST_UNREAD = 106;
	private static final int HEADERS = 104;
	private static final int CONTACTS = 200;

	static {
		// Each header list path matches with or without a trailing segment. query never reads that
		// segment, but the full URI becomes the cursor's notification URI, so callers can watch
		// separate lists.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider", "headerlist/*",
				HEADER_LIST);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider",
				"headerlistunread/*", HEADER_LIST_UNREAD);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider", "headerlist",
				HEADER_LIST);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider",
				"headerlistunread", HEADER_LIST_UNREAD);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider", "headers", HEADERS);
		uriMatcher.addURI("com.quadevan.met.providers.messagescontentprovider", "contacts",
				CONTACTS);
	}

	/**
	 * Used only when the projection is exactly {_count}, so a client asking for _count gets
	 * count(*) evaluated by SQLite.
	 */
	private static final HashMap countProjectionMap;
	static {
		countProjectionMap = new HashMap();
		countProjectionMap.put(BaseColumns._COUNT, "count(*)");
	}

	private MessagesDatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Can't delete on URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Any unmatched URI throws instead of returning null.
		switch (uriMatcher.match(uri)) {
		case HEADER_LIST:
		case HEADER_LIST_UNREAD:
		case HEADERS:
			type = "vnd.android.cursor.dir/com.quadevan.met.messageheader";
			break;
		case CONTACTS:
			type = "vnd.android.cursor.dir/com.quadevan.met.contact";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		throw new IllegalArgumentException("Can't insert on URI " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only the helper object is fetched here; getReadableDatabase is deferred to query, so
		// onCreate does no disk work.
		dbHelper = MessagesDatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String groupBy = null;
		Uri notifyUri = null;

		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			// The inner join keeps only contacts with at least one inbox header, and grouping by
			// contacts._id collapses them to one row per contact. Notifications go to the inbox
			// header list URI, so these rows refresh when that list changes.
			qb.setTables("contacts join message_headers on message_headers.contact_id=contacts._id and message_headers.flag_inbox=1");
			groupBy = "contacts._id";
			notifyUri = Uri.withAppendedPath(MessageUris.headerListUri, "inbox");
			break;
		case HEADER_LIST:
			qb.setTables("message_headers left join contacts on message_headers.contact_id=contacts._id");
			break;
		case HEADER_LIST_UNREAD:
			qb.setTables("message_headers left join contacts on message_headers.contact_id=contacts._id");
			// appendWhere is ANDed with the caller's selection, so unread filtering always applies
			// on this path.
			qb.appendWhere("flag_unread=1");
			break;
		case HEADERS:
			qb.setTables("message_headers");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (projection != null && projection.length == 1
				&& BaseColumns._COUNT.equals(projection[0])) {
			qb.setProjectionMap(countProjectionMap);
		}

		Cursor c = qb.query(db, // The database to query
				projection, // The columns to return from the query
				selection, // The where clause
				selectionArgs, // The values for the where clause
				groupBy, // The group by clause
				null, // don't filter by row groups
				sortOrder // The sort order
				, null // no limiting
				);

		// Only the contacts case sets its own notify URI; the rest use the request URI itself.
		if (notifyUri == null) {
			notifyUri = uri;
		}
		c.setNotificationUri(getContext().getContentResolver(), notifyUri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new IllegalArgumentException("Can't update on URI " + uri);
	}
}
