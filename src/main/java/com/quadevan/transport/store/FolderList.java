/*
 * Raw ArrayList of Folder objects that can be loaded from the "folders" table or from a JSON
 * string, and written back to either. It is queried by id, prefix, name and type, and reconciled
 * with another list. merge edits this list in place and reports id changes. saveFolders then
 * issues an insert for every folder and deletes the account's rows whose ids are no longer
 * present, all in one transaction. Elements are cast to Folder throughout, so only Folder objects
 * may be added.
 */
package com.quadevan.transport.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.met.providers.MessagesDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderList extends ArrayList implements Comparable
{
	public FolderList()
	{
	}
	
	/**
	 * Each row of this account becomes a Folder with its counts.
	 */
	public FolderList(Context context, long accountId)
	{
		SQLiteDatabase db = MessagesDatabaseHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = db.query("folders", null, "account_id=?", new String[] { Long.toString(accountId) }, null, null, null, null);
		try
		{
			int folderIdx = cursor.getColumnIndex("folder_id");
			int nameIdx = cursor.getColumnIndex("name");
			int displayNameIdx = cursor.getColumnIndex("dname");
			int typeIdx = cursor.getColumnIndex("type");
			int existsIdx = cursor.getColumnIndex("existscount");
			int uidNextIdx = cursor.getColumnIndex("uidnext");
			
			while (cursor.moveToNext())
				add(new Folder(cursor.getString(folderIdx), cursor.getString(nameIdx), cursor.getString(displayNameIdx), cursor.getInt(typeIdx), cursor.getInt(existsIdx), cursor.getInt(uidNextIdx)));
		}
		finally
		{
			cursor.close();
		}
	}
	
	/**
	 * Writes only existscount and uidnext, matching the row by account and folder id; no row is
	 * created if none matches.
	 */
	public final static void updateCounts(SQLiteDatabase db, long accountId, Folder folder)
	{
		// Update the counts against the folder
		ContentValues values = new ContentValues();
		values.put("existscount", folder.existsCount);
		values.put("uidnext", folder.uidNext);
		
		db.update("folders", values, "account_id=? and folder_id=?", new String[] { Long.toString(accountId), folder.id } );				
	}
	
	/**
	 * Parse errors are printed and swallowed, leaving in the list the folders read before the
	 * failing element.
	 */
	public FolderList(String folderJson)
	{
		try
		{
			JSONArray jsonFolders = new JSONArray(folderJson);
			int i = 0, count = jsonFolders.length();
			while (i < count)
			{
				JSONObject jfolder = jsonFolders.getJSONObject(i);
				
				add(new Folder(jfolder.getString("id"), jfolder.getString("name"), jfolder.getString("dname"), jfolder.getInt("type"), jfolder.getInt("exists"), jfolder.getInt("uidnext")));
				i++;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public final Folder getFolder(int index)
	{
			return (Folder)get(index);
	}
	
    /**
     * Returns the single folder with the given id prefix. No match and two or more matches both
     * give null, so an ambiguous prefix never matches.
     */
    private Folder findByPrefix(String prefix)
    {
    	Folder result = null;
    	
    	for (Object fobj : this)
    	{
    		Folder match = (Folder)fobj;
    		if (match.idPrefix.equals(prefix))
    		{
    			if (result != null)
    				return null;
    			
    			result = match;
    		}
    	}
    	
    	return result;
    }
	
	public final Folder getById(String id)
	{
		Iterator it = iterator();
		
		while (it.hasNext())
		{
			Folder folder = (Folder)it.next();
			// Ids compare ignoring case, and the first match wins.
			if (folder.id != null && folder.id.equalsIgnoreCase(id))
				return folder;
		}
		
		return null;
	}
	
	public final FolderList filterByType(int type)
	{
		FolderList result = new FolderList();
		for (Object obj : this)
		{
			Folder folder = (Folder)obj;
			if (folder.type == type)
				result.add(folder);
		}
		
		return result;
	}
	
	public final FolderList filterByTypes(int[] types)
	{
		FolderList result = new FolderList();
		// Sorts the caller's array in place because binarySearch needs sorted input, so the caller
		// sees its array reordered.
		Arrays.sort(types);
		for (Object obj : this)
		{
			Folder folder = (Folder)obj;
			if (Arrays.binarySearch(types, folder.type) >= 0)
				result.add(folder);
		}
		
		return result;
	}
	
	public final Folder getByName(String name)
	{
		for (int i = 0, i_count = size(); i < i_count; i++)
		{
			Folder folder = getFolder(i);
			if (folder.name.equalsIgnoreCase(name))
				return folder;
		}
		
		return null;
	}
	
	public final String toJson()
	{
        JSONArray jsonFolders = new JSONArray();

        for (int i = 0; i < size(); i++)
        {
            Folder folder = getFolder(i);
            try
			{
				// These keys are the ones the String constructor reads, so toJson output can be
				// parsed back into a list.
				jsonFolders.put(new JSONObject().put("id", folder.id).put("name", folder.name).put("dname", folder.displayName).put("type", folder.type).put("exists", folder.existsCount).put("uidnext", folder.uidNext));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }

        return jsonFolders.toString();
	}
	
	/**
	 * Makes this list follow subscribed and returns a map from each old folder id to its new id,
	 * or to null for a removed folder. A folder is removed first when subscribed has neither its
	 * id nor a unique folder with its prefix. Each subscribed folder then updates the display name
	 * of the same-id folder, renames the unique same-prefix folder, or is appended. Local "2_Sent"
	 * against subscribed "2_Sent Items" gives {"2_Sent" to "2_Sent Items"}.
	 */
	public final Map merge(FolderList subscribed)
	{
		Map mergeMap = new HashMap();
		
		// REMOVE
		for (int i = 0; i < size(); )
		{
			Folder folder = (Folder)get(i);				
			
			if (subscribed.getById(folder.id) == null && subscribed.findByPrefix(folder.idPrefix) == null)
			{
				mergeMap.put(folder.id, null);
				remove(folder);
			}
			else
				i++;
		}
		
		// ADD
		for (Object obj : subscribed)
		{
			Folder folder = (Folder)obj;
			Folder existing = getById(folder.id);
			if (existing == null)
			{
				existing = findByPrefix(folder.idPrefix);
				if (existing == null)
					add(folder);
				else
				{
					String oldId = existing.id;
					existing.setId(folder.id);
					mergeMap.put(oldId, existing.id);
				}
			}
			else
				existing.displayName = folder.displayName;
		}
		
		return mergeMap;
	}
	
	public final void saveFolders(Context context, long accountId)
	{
		StringBuilder useFolderIds = new StringBuilder();
		ArrayList folderIdArgs = new ArrayList();
		ContentValues values = new ContentValues();
		
		SQLiteDatabase db = MessagesDatabaseHelper.getInstance(context).getWritableDatabase();
		
		db.beginTransaction();
		
		try
		{
			Folder folder;
			for (Object allFolder : this)
			{
				folder = (Folder)allFolder;
				
				values.clear();
				values.put("name", folder.name);
				values.put("dname", folder.displayName);
				values.put("type", folder.type);
				values.put("account_id", accountId);
				values.put("folder_id", folder.id);
				values.put("existscount", folder.existsCount);
				values.put("uidnext", folder.uidNext);
				db.insert("folders", null, values);
				
				// One placeholder per folder, so three folders give "?,?,?" matching the three ids
				// in folderIdArgs.
				if (useFolderIds.length() > 0)
					useFolderIds.append(',');
									
				// folder ids are bound as arguments rather than written into the SQL
				useFolderIds.append('?');
				folderIdArgs.add(String.valueOf(folder.id));
			}
			
			// With an empty list no delete runs, so saving an empty list leaves the account's
			// existing rows in place.
			if (useFolderIds.length() > 0)
			{
				// Any folders for this account that are NOT in use folders, remove
				db.execSQL(String.format(Locale.US, "delete from %s where %s=%d and %s not in (%s)", "folders", "account_id", accountId, "folder_id", useFolderIds.toString()), folderIdArgs.toArray());
			}
			
			// The transaction is marked successful only when the inserts and the delete all
			// finish; otherwise endTransaction rolls them back.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * Returns 0 when both lists have the same size and every id here is found in other ignoring
	 * case, otherwise 1. compareTo uses this, so it never yields a negative result.
	 */
	public final int sameFolders(FolderList other)
	{
		if (size() != other.size())
			return 1;
		
		for (Object thisobj : this)
		{
			Folder thisFolder = (Folder)thisobj;
			if (other.getById(thisFolder.id) == null)
				return 1;
		}
		
		return 0;
	}
	
	@Override public final int compareTo(Object another) {
		return sameFolders((FolderList)another);
	}
	
	@Override public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (Object objFolder : this)
		{
			Folder folder = (Folder)objFolder;
			if (sb.length() > 0)
				sb.append(", ");
			
			sb.append(folder.displayName);
		}
		
		return sb.toString();
	}
}
