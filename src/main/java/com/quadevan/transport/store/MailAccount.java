/*
 * Parcelable description of one mail account: its address, description, incoming and outgoing
 * transport URIs, and state and timing settings. It can be built from the "accounts" table by
 * email, from a Bundle, from AccountManager user data or from a Parcel. It can be written back to
 * the table, a Bundle or a Parcel. The table holds only some fields, so loadSince, forceLoadSince
 * and deleteFromTrash get defaults when loaded from it. accountId -1 marks an account with no
 * known row, and the insert paths replace it with the row id the insert returns.
 */
package com.quadevan.transport.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadevan.met.providers.MessagesDatabaseHelper;

public final class MailAccount implements Parcelable
{
	public long accountId;
	public String email, description, incomingUri, outgoingUri;
	public String password;
	public boolean forceLoadSince;
	public boolean deleteFromTrash;
	public int state;
	public long lastCheck, loadSince;
	/**
	 * stateMessage travels through AccountManager, Bundle and Parcel, but none of the table writes
	 * here store it.
	 */
	String stateMessage;
	
	public static String[] splitEmail(String email)
	{
		String[] split = email.split("@");
		return new String[] { split.length > 0 ? split[0] : "", split.length > 1 ? split[1] : "" };
	}
	
	public final String getDomain()
	{
		return splitEmail(email)[1];
	}
	
	public final void setState(int state, String message)
	{
		this.state = state;
		this.stateMessage = message;
	}
	
	/**
	 * First tries an update of the four descriptive columns by _id. Only when no row matches does
	 * it insert, adding lastcheck, state and the _id when it is not -1, and then it stores the new
	 * row id in accountId. On an existing row, save therefore leaves state and lastcheck
	 * untouched.
	 */
	public final void save(Context context)
	{
		// insert or update
		ContentValues values = new ContentValues();
		
		values.put("email", email);
		values.put("description", description);
		values.put("incoming_uri", incomingUri);
		values.put("outgoing_uri", outgoingUri);
				
		SQLiteDatabase db = MessagesDatabaseHelper.getInstance(context).getWritableDatabase();
		
		// Try an update
		if (db.update("accounts", values, "_id=?", new String[] { Long.toString(accountId) }) == 0)
		{
			// Need an insert
				
			if (accountId > -1)
				values.put("_id", accountId);
			
			values.put("lastcheck", lastCheck);
			values.put("state", state);
			
			accountId = db.insert("accounts", null, values);
		}
	}
	
	public MailAccount(Context context, String emailAddress)
	{
		// Pull as much as possible from the database
		Cursor cursor = MessagesDatabaseHelper.getInstance(context).getReadableDatabase().query("accounts", null, "email=?", new String[] { emailAddress }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				accountId = cursor.getLong(cursor.getColumnIndex("_id"));
				email = cursor.getString(cursor.getColumnIndex("email"));
				description = cursor.getString(cursor.getColumnIndex("description"));
				incomingUri = cursor.getString(cursor.getColumnIndex("incoming_uri"));
				outgoingUri = cursor.getString(cursor.getColumnIndex("outgoing_uri"));
				state = cursor.getInt(cursor.getColumnIndex("state"));
				lastCheck = cursor.getLong(cursor.getColumnIndex("lastcheck"));
				loadSince = System.currentTimeMillis();  // will always be 'now' as saved outside database
				forceLoadSince = false; // default
				deleteFromTrash = true;  // default
			}
			else
			{
				// There has been no entry, defaults
				
				accountId = -1;	// flag as not saved
				email = emailAddress;
				description = null;
				incomingUri = null;
				outgoingUri = null;
				state = 0;
				stateMessage = null;
				lastCheck = 0;
				loadSince = System.currentTimeMillis();
				forceLoadSince = false; // default
				deleteFromTrash = true;  // default
			}
		}
		finally
		{
			cursor.close();
		}
	}
	
	/**
	 * Writes the state and its message to the Android account when one is given. It then writes
	 * the state into the local table through updateOrInsert, which may create the row.
	 */
	public final void saveStateToAccount(Context context, Account account)
	{
		if (account != null)
		{
			AccountManager am = AccountManager.get(context);
			am.setUserData(account, "state", Integer.toString(state));
			am.setUserData(account, "state_message", stateMessage);
		}
		
		// Also update in the cache
		ContentValues values = new ContentValues();		
		values.put("state", state);
		
		updateOrInsert(context, values);
	}
	
	/**
	 * Updates the row with exactly the values passed. If no row has this _id, the descriptive
	 * fields, lastcheck and state are added to the same ContentValues object, which is then
	 * inserted, so the caller's values are modified.
	 */
	public final void updateOrInsert(Context context, ContentValues values)
	{
		SQLiteDatabase db = MessagesDatabaseHelper.getInstance(context).getWritableDatabase();
		if (db.update("accounts", values, "_id=?", new String[] { Long.toString(accountId) }) == 0)
		{
			// Need an insert as row doesn't exist
			values.put("email", email);
			values.put("description", description);
			values.put("incoming_uri", incomingUri);
			values.put("outgoing_uri", outgoingUri);
			
			if (accountId > -1)
				values.put("_id", accountId);
								
			values.put("lastcheck", lastCheck);
			values.put("state", state);

			accountId = db.insert("accounts", null, values);
		}
	}
	
	/**
	 * Changes only the field and the Android account data; the table is not touched.
	 */
	public final void setForceLoadSince(Context context, boolean forceLoad, Account account)
	{
		forceLoadSince = forceLoad;
		
		if (account != null)
			AccountManager.get(context).setUserData(account, "force_load_since", forceLoadSince ? "1" : "0");
	}
	
	/**
	 * Every value is read as a string. Missing or unparsable numbers fall back to -1 for
	 * accountId, 0 for state and lastCheck, and the current time for loadSince. Both flags are
	 * true only for exactly "1", so a missing delete_from_trash gives false here, whereas the
	 * table and AccountManager constructors default it to true.
	 */
	public MailAccount(Bundle params)
	{
		try
		{
			accountId = Long.parseLong(params.getString("_id"));
		}
		catch (NumberFormatException exc)
		{
			accountId = -1;
		}
		
		email = params.getString("email");
		description = params.getString("description");
		incomingUri = params.getString("incoming_uri");
		outgoingUri = params.getString("outgoing_uri");
		
		try
		{
			state = Integer.parseInt(params.getString("state"));
		}
		catch (NumberFormatException exc)
		{
			state = 0;
		}
		
		stateMessage = params.getString("state_message");
		
		try
		{
			lastCheck = Long.parseLong(params.getString("lastcheck"));
		}
		catch (NumberFormatException exc)
		{
			lastCheck = 0;
		}
		
		try
		{
			loadSince = Long.parseLong(params.getString("load_since"));
		}
		catch (NumberFormatException exc)
		{
			loadSince = System.currentTimeMillis();
		}
		
		forceLoadSince = "1".equals(params.getString("force_load_since"));
		deleteFromTrash = "1".equals(params.getString("delete_from_trash"));
	}
	
	/**
	 * Reads the same keys from AccountManager user data, with the same fallbacks as the Bundle
	 * constructor except deleteFromTrash, which defaults to true. A flag is true when its value
	 * parses to byte 1, and password is not read.
	 */
	public MailAccount(Context context, Account androidAccount)
	{
		AccountManager am = AccountManager.get(context);
				
		try
		{
			accountId = Long.parseLong(am.getUserData(androidAccount, "_id"));
		}
		catch (NumberFormatException exc)
		{
			accountId = -1;
		}
		
		email = am.getUserData(androidAccount, "email");
		description = am.getUserData(androidAccount, "description");
		incomingUri = am.getUserData(androidAccount, "incoming_uri");
		outgoingUri = am.getUserData(androidAccount, "outgoing_uri");
		stateMessage = am.getUserData(androidAccount, "state_message");
		
		try
		{
			state = Integer.parseInt(am.getUserData(androidAccount, "state"));
		}
		catch (NumberFormatException exc)
		{
			state = 0;
		}

		try
		{
			lastCheck = Long.parseLong(am.getUserData(androidAccount, "lastcheck"));
		}
		catch (NumberFormatException exc)
		{
			lastCheck = 0;
		}
		
		try
		{
			loadSince = Long.parseLong(am.getUserData(androidAccount, "load_since"));
		}
		catch (NumberFormatException exc)
		{
			loadSince = System.currentTimeMillis();
		}
		
		try
		{
			forceLoadSince = Byte.parseByte(am.getUserData(androidAccount, "force_load_since")) == 1;
		}
		catch (NumberFormatException exc)
		{
			forceLoadSince = false;
		}
		
		try
		{
			deleteFromTrash = Byte.parseByte(am.getUserData(androidAccount, "delete_from_trash")) == 1;
		}
		catch (NumberFormatException exc)
		{
			deleteFromTrash = true;
		}
	}
	
	/**
	 * Uses the same keys the Bundle constructor reads. password is not included.
	 */
	public final void toBundle(Bundle params)
	{
		params.putString("_id", Long.toString(accountId));
		params.putString("email", email);
		params.putString("description", description);
		params.putString("incoming_uri", incomingUri);
		params.putString("outgoing_uri", outgoingUri);
		params.putString("state", Integer.toString(state));
		params.putString("state_message", stateMessage);
		params.putString("lastcheck", Long.toString(lastCheck));
		params.putString("load_since", Long.toString(loadSince));
		params.putString("force_load_since", forceLoadSince ? "1" : "0");
		params.putString("delete_from_trash", deleteFromTrash ? "1" : "0");
	}
	
	@Override public final int describeContents() {
		return 0;
	}
	
	/**
	 * Android finds this static field by name to rebuild instances from a Parcel.
	 */
	public final static Parcelable.Creator CREATOR = new MailAccountCreator();
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side without
	 * the other misaligns every later field.
	 */
	public MailAccount(Parcel parcel)
	{
		accountId = parcel.readLong();
		email = parcel.readString();
		description = parcel.readString();
		incomingUri = parcel.readString();
		outgoingUri = parcel.readString();
		password = parcel.readString();
		state = parcel.readInt();
		stateMessage = parcel.readString();
		lastCheck = parcel.readLong();
		loadSince = parcel.readLong();
		forceLoadSince = parcel.readByte() == 1;
		deleteFromTrash = parcel.readByte() == 1;
	}
	
	@Override public final String toString()
	{
		return email + " (" + accountId + ")";
	}
	
	/**
	 * Unlike toBundle, the parcel carries the password, and the booleans travel as a byte 1 or 0.
	 */
	@Override public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(accountId);
		dest.writeString(email);
		dest.writeString(description);
		dest.writeString(incomingUri);
		dest.writeString(outgoingUri);
		dest.writeString(password);
		dest.writeInt(state);
		dest.writeString(stateMessage);
		dest.writeLong(lastCheck);
		dest.writeLong(loadSince);
		dest.writeByte((byte)(forceLoadSince ? 1 : 0));
		dest.writeByte((byte)(deleteFromTrash ? 1 : 0));
	}
}
