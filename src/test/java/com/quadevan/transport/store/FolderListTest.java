/*
 * Checks that a FolderList survives a JSON round trip and a save and reload through the database
 * under key 5, then that merging a server list renames some folders and drops others.
 */
package com.quadevan.transport.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
    @Test
    public void jsonAndDatabaseRoundTripAndMerge() {
        FolderList folders = new FolderList();
        folders.add(new Folder("11_INBOX", "INBOX", "Inbox", 1));
        folders.add(new Folder("12_Sent", "Sent", "Sent", 2, 4, 9));
        FolderList copy = new FolderList(folders.toJson());
        assertEquals(0, copy.compareTo(folders));
        // The id is looked up as "12_sent" but was added as "12_Sent", so getById has to match ids
        // regardless of case.
        assertEquals("Sent", copy.getById("12_sent").name);
        assertEquals(9, copy.getById("12_Sent").uidNext);

        Context context = RuntimeEnvironment.getApplication();
        folders.saveFolders(context, 5);
        FolderList stored = new FolderList(context, 5);
        assertEquals(2, stored.size());
        assertEquals(2, stored.filterByType(2).getFolder(0).type);

        FolderList server = new FolderList();
        server.add(new Folder("12_Sent Items", "Sent Items", "Sent Items", 2));
        // The server list has no INBOX, and it has "12_Sent Items" of type 2 where "12_Sent" was.
        // The returned map holds only the rename, and INBOX is dropped, which leaves one folder.
        Map renamed = stored.merge(server);
        assertEquals("12_Sent Items", renamed.get("12_Sent"));
        assertNull(renamed.get("11_INBOX"));
        assertEquals(1, stored.size());
        assertEquals("Sent Items", stored.getFolder(0).name);
    }
}
