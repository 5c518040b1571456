/*
 * Single shared instance that files message ids into per-type folders under account id 0 in the
 * messages database. addMessageUid looks up the folder for a type, creating and storing a default
 * folder for types 1 to 6 when none exists. Other types fall back to the type 1 folder, and a
 * message_uids row is then written for the id.
 */
package com.quadevan.transport.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quadevan.met.providers.MessagesDatabaseHelper;

public final class FolderStore
{
	private Context context;
	
	private static FolderStore instance = null;
		
	private FolderStore(Context context)
	{
		this.context = context;
	}
	
	 /**
	  * The first caller's context is kept for every later call; later ctx arguments are ignored.
	  */
	 public synchronized static FolderStore getInstance(Context ctx)
	 {
	     if (instance == null)
	    	 instance = new FolderStore(ctx);
	     
	     return instance;
	 }
	
	private Folder findOrCreateFolder(int folderType)
	{
		Folder folder = null;
		
		// Have to find it
		Cursor cursor = MessagesDatabaseHelper.getInstance(context).getReadableDatabase().query("folders", null, "account_id=? and type=?", new String[] {Integer.toString(0), Integer.toString(folderType)}, null, null, null);
		try
		{
			// If several folders share the type, only the first row is used; the four-argument
			// Folder constructor leaves both counts at -1.
			if (cursor.moveToFirst())
			{
				folder = new Folder(cursor.getString(cursor.getColumnIndex("folder_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("dname")), cursor.getInt(cursor.getColumnIndex("type")));
			}
		}
		finally
		{
			cursor.close();
		}
		
		if (folder == null)
		{
			// Need to create a folder
			switch (folderType)
			{
			// A default id is the type number, an underscore and the name, so type 2 gives
			// "2_Sent", whose prefix setId reads back as "2".
			case 1: folder = new Folder(Integer.toString(folderType) + "_" + "Inbox", "Inbox", "Inbox", folderType);
				break;
			case 2: folder = new Folder(Integer.toString(folderType) + "_" + "Sent", "Sent", "Sent", folderType);
				break;
			case 3: folder = new Folder(Integer.toString(folderType) + "_" + "Spam", "Spam", "Spam", folderType);
				break;
			case 4: folder = new Folder(Integer.toString(folderType) + "_" + "Trash", "Trash", "Trash", folderType);
				break;
			case 5: folder = new Folder(Integer.toString(folderType) + "_" + "Draft", "Draft", "Draft", folderType);
				break;
			case 6: folder = new Folder(Integer.toString(folderType) + "_" + "Outbox", "Outbox", "Outbox", folderType);
				break;
			}
			
			// Types outside 1 to 6 create nothing and return null.
			if (folder != null)
			{
				// put into the database
				ContentValues values = new ContentValues();
				
				values.put("name", folder.name);
				values.put("dname", folder.displayName);
				values.put("type", folder.type);
				values.put("account_id", 0);
				values.put("folder_id", folder.id);
							
				MessagesDatabaseHelper.getInstance(context).getWritableDatabase().insert("folders", null, values);
			}
		}
		
		return folder;
	}
	
	public final void addMessageUid(long newId, int type)
	{
		Folder folder = findOrCreateFolder(type);
		
		if (folder == null)
		{
			// Unknown types fall back to the type 1 folder, which is created if needed.
			folder = findOrCreateFolder(1); // Inbox
		}
				
		if (folder != null)
		{
			// put into the database
			ContentValues values = new ContentValues();
			
			values.put("account_id", 0);
			values.put("folder_id", folder.id);
			// The message id serves both as the uid string and as message_id, so 42 stores uid
			// "42".
			values.put("uid", Long.toString(newId));
			values.put("message_id", newId);
						
			MessagesDatabaseHelper.getInstance(context).getWritableDatabase().insert("message_uids", null, values);
		}
	}
}
