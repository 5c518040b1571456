/*
 * Fetches the incoming server's folder list on a background thread and hands it, with any error,
 * to a HeadersListener. doInBackground opens the store, lists the folders and always closes the
 * store. It then copies the type of every folder the caller already knows, matched by id, onto the
 * fresh entry. Any exception at any step replaces the result with the caller's own list, so the
 * listener always receives a usable list.
 */
package com.quadevan.met.activity.attachment;

import android.content.Context;

import com.quadevan.contacts.TransportFactory;
import com.quadevan.met.imap.ImapFolder;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

/**
 * Lists the folders of the incoming server; a folder already known keeps the role it was given.
 * On failure the listener gets the known folders and the error.
 */
public final class MessageHeadersTask extends ListenerTask {

    private final String incomingUri;

    private final FolderList current;

    private FolderList result;

    private Exception error;

    public MessageHeadersTask(Context context, HeadersListener listener, String message, String incomingUri, long accountId,
            FolderList current) {
        super(listener, message);
        this.incomingUri = incomingUri;
        this.current = current;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            ImapFolder store = TransportFactory.createIncoming(incomingUri);
            try {
                store.open();
                result = store.listFolders(false);
            } finally {
                // Closed in finally, so a failed listing doesn't leave the connection open.
                store.close();
            }
            for (Object item : result) {
                Folder folder = (Folder) item;
                // A folder missing from current keeps whatever type listFolders gave it.
                Folder known = current.getById(folder.id);
                if (known != null) {
                    folder.type = known.type;
                }
            }
        } catch (Exception e) {
            error = e;
            // Also reached when the merge fails after a successful listing, so a partly merged
            // list is never delivered.
            result = current;
        }
        return null;
    }

    @Override
    public void deliverResult() {
        ((HeadersListener) listener).onFoldersLoaded(result, error);
    }
}
