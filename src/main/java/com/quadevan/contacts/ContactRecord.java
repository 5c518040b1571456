/*
 * Loads, changes and stores one row of the local contacts table, keyed by normalized alias. The
 * constructor reads the row or fills defaults with rowId -1, the two setters change significance
 * and record in state which values still await upload, and save then writes the row, inserting it
 * the first time. category is derived from the significances, so each setter recomputes it.
 */
package com.quadevan.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.met.providers.MessagesDatabaseHelper;

public final class ContactRecord {
	public static final int SIGNIFICANCE_LOW    = 2;
	public static final int SIGNIFICANCE_MEDIUM = 4;
	public static final int SIGNIFICANCE_HIGH   = 6;

	public long   rowId;
	String alias;
	private String name;
	public int significance;
	public int significanceSys;
	public int category;
	public int circle;
	public boolean official;
	public int state;
	public long   syncDate;

	protected ContactRecord(Context context, String normalizedAlias, String name) {
		Cursor cursor = MessagesDatabaseHelper.getInstance(context).getReadableDatabase().query(
				"contacts", null, "alias=?", new String[] {normalizedAlias}, null, null, null
		);
		try {
			if (cursor.moveToFirst()) {
				rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				alias = cursor.getString(cursor.getColumnIndex("alias"));
				this.name = cursor.getString(cursor.getColumnIndex("name"));
				if (this.name == null || this.name.length() == 0) {
					this.name = name;
				}
				significance = cursor.getInt(cursor.getColumnIndex("significance"));
				significanceSys = cursor.getInt(cursor.getColumnIndex("significance_sys"));
				category = cursor.getInt(cursor.getColumnIndex("category"));
				circle = cursor.getInt(cursor.getColumnIndex("circle"));
				official = cursor.getInt(cursor.getColumnIndex("official")) > 0;
				state = cursor.getInt(cursor.getColumnIndex("state"));
				syncDate = cursor.getLong(cursor.getColumnIndex("syncdate"));
			} else {
				rowId = -1;
				alias = normalizedAlias;
				this.name = name;
				significance = -1;
				significanceSys = -1;
				category = 0;
				circle = 0;
				official = false;
				// A record not yet stored starts in OK state with syncDate 0, so getContact's age
				// check sees it as long out of date and refreshes it from the server.
				state = ContactInfo.ALIAS_STATE_OK;
				syncDate = 0;
			}
		} finally {
			cursor.close();
		}
	}

	public static String significanceLabel(int significance) {
		switch (significance) {
			case SIGNIFICANCE_LOW: return "No";
			case SIGNIFICANCE_MEDIUM: return "Low";
			case SIGNIFICANCE_HIGH: return "Top";
		}
		return "<unknown>";
	}

	/**
	 * The user's own significance wins when set (>= 0); otherwise the system value decides. HIGH
	 * gives category 3, MEDIUM gives 2, and anything else, LOW or -1 included, gives 1; for
	 * example significance -1 with significanceSys 6 gives 3.
	 */
	private void updateCategory() {
		int effectiveSignificance = (significance >= 0) ? significance : significanceSys;
		switch (effectiveSignificance) {
			case SIGNIFICANCE_HIGH:
				category = 3;
				break;
			case SIGNIFICANCE_MEDIUM:
				category = 2;
				break;
			default:
				category = 1;
				break;
		}
	}

	protected final void save(Context context) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("alias", alias);
		contentValues.put("name", name);
		contentValues.put("category", category);
		contentValues.put("circle", circle);
		contentValues.put("official", official);
		contentValues.put("significance", significance);
		contentValues.put("significance_sys", significanceSys);
		contentValues.put("state", state);
		contentValues.put("syncdate", syncDate);
		SQLiteDatabase writableDatabase = MessagesDatabaseHelper.getInstance(context).getWritableDatabase();
		// rowId picks update or insert; a failed insert returns -1, so the next save tries to
		// insert again.
		if (rowId > -1L) {
			writableDatabase.update("contacts", contentValues, "_id=?", new String[] {Long.toString(rowId)});
		} else {
			rowId = writableDatabase.insert("contacts", null, contentValues);
		}
	}

	/**
	 * Always stores newValue and returns true. Only a real change with writeToApi set advances
	 * state: OK becomes SIGNIFICANCE_SET and SIGNIFICANCE_SYS_SET becomes the combined state,
	 * while other states are kept. Nothing reaches the database until save.
	 */
	protected final boolean setSignificance(int newValue, boolean writeToApi) {
		boolean changed = significance != newValue;
		significance = newValue;

		if (writeToApi && changed) {
			if (state == ContactInfo.ALIAS_STATE_OK) {
				state = ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET;
			} else if (state == ContactInfo.ALIAS_STATE_SIGNIFICANCE_SYS_SET) {
				state = ContactInfo.ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET;
			}
		}

		updateCategory();
		return true;
	}

	/**
	 * Only ever raises the value: anything not above the current one is ignored and counts as
	 * unchanged, so -1 never clears it. For example current 4 and new 6 stores 6, while current 6
	 * and new 2 keeps 6. State advances as in setSignificance, but toward SIGNIFICANCE_SYS_SET.
	 */
	protected final boolean setSystemSignificance(int newValue, boolean writeToApi) {
		boolean changed = significanceSys != newValue;

		if (newValue > significanceSys) {
			significanceSys = newValue;
		} else {
			changed = false;
		}

		if (writeToApi && changed) {
			if (state == ContactInfo.ALIAS_STATE_OK) {
				state = ContactInfo.ALIAS_STATE_SIGNIFICANCE_SYS_SET;
			} else if (state == ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET) {
				state = ContactInfo.ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET;
			}
		}

		updateCategory();
		return true;
	}
}
