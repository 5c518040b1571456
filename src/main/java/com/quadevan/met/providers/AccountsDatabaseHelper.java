/*
 * Opens the "accounts" SQLite database through one shared helper per process and keeps a single
 * fetched_info table keyed by account, folder and uid. onCreate builds that table for new
 * installs, while onUpgrade builds it for versions below 4, copies rows over from mailfetchedinfo
 * and then drops the old table.
 */
package com.quadevan.met.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AccountsDatabaseHelper extends SQLiteOpenHelper {

	private static AccountsDatabaseHelper instance = null;

	private static final int VERSION = 4;
	private static final String NAME = "accounts";

	private AccountsDatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized AccountsDatabaseHelper getInstance(
			Context context) {
		// The Context from the first call is the one kept; later calls return the same helper
		// whatever context they pass.
		if (instance == null) {
			instance = new AccountsDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// With on conflict replace, inserting an existing (account_id, folder_id, uid) overwrites
		// that row.
		db.execSQL("create table fetched_info(account_id integer, folder_id text, uid text, data integer, primary key (account_id,folder_id,uid) on conflict replace);");
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db,
			final int oldVersion, final int newVersion) {
		if (oldVersion < 4) {
			db.execSQL("create table fetched_info(account_id integer, folder_id text, uid text, data integer, primary key (account_id,folder_id,uid) on conflict replace);");
			db.execSQL("insert into fetched_info (account_id,folder_id,uid,data) select account_id,folder_id,uid,data from mailfetchedinfo");
			db.execSQL("drop table mailfetchedinfo");
		}
	}

}
