/*
 * Tracks, per account, which message uids have already been fetched in each folder, backed by the
 * "fetched_info" table. The constructor and reload cache every (folder_id, uid) pair in memory for
 * containsUid. insertUid, markFolderScanned, deleteFolder and maxUid go straight to the database,
 * so rows they insert are not seen by containsUid until reload runs again. markFolderScanned sets
 * the data column of a folder's rows to -1, and deleteFolder then deletes that folder's rows whose
 * data is -1.
 */
package com.quadevan.transport.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.met.providers.AccountsDatabaseHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FetchedUidStore
{
	private static int scannedMarker = -1;
	
	private static final String[] uidColumns = new String[] { "folder_id", "uid" };
	/**
	 * The marker value is concatenated into the SQL text when the class loads, giving "data=-1".
	 */
	private static final String deleteSelection = "account_id=? and folder_id=? and data=" + scannedMarker;
	private static final String[] maxUidColumns = new String[] { "max(cast(uid as integer))" };
	
	private Map<String, Set<String>> uidsByFolder = new HashMap<String, Set<String>>();
	private long accountId;
	private final Context context;
	private SQLiteDatabase db;
	
	public FetchedUidStore(Context context, long accountId)
	{
		this.accountId = accountId;
		this.context = context;
		reload();
	}
	
	public final void reload()
	{
		uidsByFolder.clear();
		// The database handle is fetched again on each reload and reused by every other method.
		db = AccountsDatabaseHelper.getInstance(context).getWritableDatabase();
		Cursor cur = db.query("fetched_info", uidColumns, "account_id=?", new String[] { Long.toString(accountId) }, null, null, null);
		try
		{
			while (cur.moveToNext())
			{
				String folderId = cur.getString(0);
				Set<String> uids = uidsByFolder.get(folderId);
				if (uids == null)
				{
					uids = new HashSet<String>();
					uidsByFolder.put(folderId, uids);
				}
				
				uids.add(cur.getString(1));
			}
		}
		finally
		{
			cur.close();
		}
	}
	
	/**
	 * Marks every uid row of the folder with the scanned marker, except the
	 * "quadevan_has_scanned_this_folder_as_sent" sentinel row, so deleteFolder can later remove
	 * them.
	 */
	public final void markFolderScanned(String folderId)
	{
		ContentValues values = new ContentValues();
		values.put("data", scannedMarker);
		db.update("fetched_info", values, "account_id=? and folder_id=? and uid<>?", new String[] { Long.toString(accountId), folderId, "quadevan_has_scanned_this_folder_as_sent" });
	}
	
	public final void insertUid(String folderId, String uid, long data)
	{
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("account_id", accountId);
		values.put("folder_id", folderId);
		values.put("uid", uid);
		db.insert("fetched_info", null, values);
	}
	
	public final boolean containsUid(String folderId, String uid)
	{
		Set<String> uids = uidsByFolder.get(folderId);
		
		return uids != null && uids.contains(uid);
	}
	
	public final void deleteFolder(String folderId)
	{
		db.delete("fetched_info", deleteSelection, new String[] { Long.toString(accountId), folderId });
	}
	
	public final int maxUid(String folderId)
	{
		Cursor cursor = db.query("fetched_info", maxUidColumns, "account_id=? and folder_id=? and uid<>?", new String[] { Long.toString(accountId), folderId, "quadevan_has_scanned_this_folder_as_sent" }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
				try
				{
					// The max compares uids as integers and excludes the sentinel row, so "5" and
					// "12" give 12. A null or non-numeric result throws NumberFormatException and,
					// like a max of 0, returns -1.
					int maxUid = Integer.valueOf(cursor.getString(0));
					// treat 0 the same as a missing value
					return maxUid == 0 ? -1 : maxUid;
				}
				catch (NumberFormatException exc)
				{
				}
						
			// no usable value
			return -1;
		}
		finally
		{
			cursor.close();
		}					
	}
}
