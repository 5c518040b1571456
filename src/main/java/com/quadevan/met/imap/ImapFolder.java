/*
 * Contract that both incoming protocols implement, so the account checks and the sync code can
 * drive either one without knowing which. Callers call open before use and close afterwards.
 * Folder-level calls take the Folder to act on, and uids travel as comma-separated strings or as
 * collections. Pop3Transport implements it with a single inbox and does nothing for flags, moves,
 * folder selection and idle.
 */
package com.quadevan.met.imap;

import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.storage.DeleteListener;
import com.quadevan.met.storage.MessageSaver;
import com.quadevan.met.storage.StreamProcessor;
import com.quadevan.transport.store.FetchedUidStore;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

/**
 * An incoming mail store (IMAP or POP3) as the account checks and the sync use it.
 */
public interface ImapFolder {

    void open() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException;

    void login() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException;

    void close();

    /** 1 IMAP, 2 POP3. */
    int getType();

    FolderList listFolders(boolean refresh) throws UnsupportedSchemeException, IOException;

    /**
     * True while the server's folders don't give every role the app uses: inbox, sent, spam and
     * trash.
     */
    default boolean needsFolderConfiguration() throws UnsupportedSchemeException, IOException {
        FolderList folders = listFolders(false);
        // Roles are folder types 1 through 4; the first type with no folder returns true, so an
        // empty list returns true at once.
        for (int type = 1; type <= 4; type++) {
            if (folders.filterByType(type).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    void selectFolder(Folder folder, boolean readOnly) throws UnsupportedSchemeException, IOException;

    Collection searchUids(Folder folder, String uids, String criteria) throws UnsupportedSchemeException, IOException;

    Collection searchUidsByList(Folder folder, Collection uids, String criteria) throws UnsupportedSchemeException, IOException;

    /**
     * Downloads the folder's new messages since the date into the saver and records their uids.
     */
    void syncMessages(long accountId, Folder folder, long since, boolean delete, int limit, FetchedUidStore uidStore,
            MessageSaver saver) throws UnsupportedSchemeException, IOException;

    void fetchRecipients(Folder folder, MessageSaver saver) throws UnsupportedSchemeException, IOException;

    boolean fetchUids(long rowId, Folder folder, String uids, StreamProcessor processor) throws UnsupportedSchemeException, IOException;

    boolean fetchUidsBody(long rowId, Folder folder, String uids, StreamProcessor processor, boolean textOnly)
            throws UnsupportedSchemeException, IOException;

    void setFlags(Folder folder, Collection uids, String flags, boolean set) throws UnsupportedSchemeException, IOException;

    void moveMessages(Folder folder, Collection uids, FolderList destinations) throws UnsupportedSchemeException, IOException;

    void deleteMessages(Folder folder, Collection uids) throws UnsupportedSchemeException, IOException;

    /**
     * Pop3Transport answers true, since UIDL gives every message a uid.
     */
    boolean supportsUids();

    /**
     * Returns whether idling started; Pop3Transport returns false.
     */
    boolean setIdle(boolean idling, long since, Folder folder, DeleteListener listener) throws UnsupportedSchemeException;

    /** Whether the server offers IDLE. */
    boolean isIdling();

    /**
     * In Pop3Transport, the number of messages in the last UIDL listing, or -1 before any listing.
     */
    int getMessageCount();

    /**
     * Pop3Transport returns -1.
     */
    int getUidNext();
}
