/*
 * Mutable holder for one mail folder's identity, display name, type and counts, where the id has
 * the form "prefix_name".
 */
package com.quadevan.transport.store;

public final class Folder
{
	public String name;
	public String id, idPrefix = null;
	public String displayName;
	public int type;
	public int existsCount;
	public int uidNext;
	
	public Folder(String folderId, String folderName, String dispName, int folderType)
	{
		this (folderId, folderName, dispName, folderType, -1, -1);
	}
	
	public Folder(String folderId, String folderName, String dispName, int folderType, int exists, int nextUid)
	{
		name = folderName;
		setId(folderId);
		displayName = dispName;
		type = folderType;
		existsCount = exists;
		uidNext = nextUid;
	}
	
	public final void setId(String idString)
	{
		if (idString != null)
		{
			// The split happens at the first underscore only, so "2_Sent_Old" gives prefix "2" and
			// name "Sent_Old". An id without an underscore sets name to null, overriding the name
			// the constructor set.
			String[] parts = idString.split("_", 2);
			
			id = idString;
			idPrefix = parts[0];
			name = parts.length > 1 ? parts[1] : null;
		}
	}
	
	@Override public final String toString()
	{
		return String.format("(%s) %s", id, displayName);
	}
}
