/*
 * Loads a full MIME message in the background for the viewer. A given URI is parsed as it is.
 * Otherwise the row's stored file is parsed and kept if its hash matches. Otherwise the message is
 * fetched through MailSync, which hands the stream to processStream; processStream writes it to
 * the stored file and parses it. The message, its URI and any error are delivered together in
 * deliverResult.
 */
package com.quadevan.met.activity.attachment;

import android.content.Context;
import android.net.Uri;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.messages.MessageUtils;
import com.quadevan.met.storage.MailStorage;
import com.quadevan.met.storage.MailSync;
import com.quadevan.met.storage.StreamProcessor;
import com.quadevan.transport.store.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Message;

/**
 * Gets the whole message: from the given file, else from the stored file while its hash still
 * matches, else from the server (when asked, or when the listener allows it unasked), keeping it
 * as the stored file.
 */
public final class AttachmentLoadTask extends ListenerTask implements StreamProcessor {

    private final Context context;

    private final String fetching;

    private final String wrongId;

    private final String noNetwork;

    private final boolean force;

    private final long rowId;

    private final String hash;

    private Uri uri;

    private Message message;

    private Exception error;

    public AttachmentLoadTask(Context context, AttachmentListener listener, String opening, String fetching, String wrongId,
            String noNetwork, boolean force, Uri uri, long rowId, String hash) {
        super(listener, opening);
        // Keeps the application context, so the running task holds no activity.
        this.context = context.getApplicationContext();
        this.fetching = fetching;
        this.wrongId = wrongId;
        this.noNetwork = noNetwork;
        this.force = force;
        this.uri = uri;
        this.rowId = rowId;
        this.hash = hash;
    }

    private Message parse(InputStream in) throws Exception {
        try {
            // Closes the stream after parsing, whether or not parsing succeeds.
            return MailSync.getInstance(context).getMessageBuilder().parseMessage(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            if (uri != null) {
                message = parse(context.getContentResolver().openInputStream(uri));
                return null;
            }
            File file = MailStorage.getInstance(context).getFile(rowId, true);
            if (file != null) {
                message = parse(new FileInputStream(file));
                // A null hash accepts any stored file. A mismatch means the file is out of date,
                // so the parsed message is disposed and a fetch follows.
                if (hash == null || hash.equals(MessageUtils.buildHash(message))) {
                    uri = Uri.fromFile(file);
                    return null;
                }
                message.dispose();
                message = null;
            }
            AttachmentListener listener = (AttachmentListener) this.listener;
            // If the load is neither forced nor allowed on demand, the task ends with no message
            // and no error.
            if (force || listener.isOnDemandAllowed()) {
                if (!AppUtils.isConnected(context, true)) {
                    // The noNetwork text becomes the error's message.
                    throw new UnsupportedSchemeException(noNetwork);
                }
                listener.onStatusText(fetching);
                // fetchMessage feeds the downloaded stream to processStream below.
                MailSync.getInstance(context).fetchMessage(rowId, this);
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    public void processStream(long id, Folder folder, InputStream stream, boolean upgrading) throws UnsupportedSchemeException {
        // A stream for any other row is rejected with the wrongId text.
        if (id != rowId) {
            throw new UnsupportedSchemeException(wrongId);
        }
        try {
            File file = MailStorage.getInstance(context).getFile(rowId, false);
            if (file == null) {
                // With no stored file, the message is parsed straight from the stream, and uri
                // stays null.
                message = parse(stream);
                return;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                IOUtils.copy(stream, out);
            } finally {
                out.close();
            }
            // The message is parsed from the written copy, so its URI points to the stored file.
            message = parse(new FileInputStream(file));
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            // Errors here are kept rather than thrown back to MailSync; only a wrong id is thrown.
            error = e;
        }
    }

    @Override
    public void deliverResult() {
        ((AttachmentListener) listener).onContentLoaded(message, uri, error);
    }
}
