/*
 * Saves one MIME attachment of a message to a file and then hands it to other apps for viewing.
 * doInBackground writes the attachment to the public Downloads directory or, failing that, to the
 * app's private files. It records the file, the storage choice, the content type and any
 * IOException in fields. deliverResult then reads those fields to either report the error or
 * announce the saved path and open a chooser for an ACTION_VIEW intent.
 */
package com.quadevan.met.activity.attachment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.met.messages.AddressFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.message.MessageImpl;

public final class AttachmentOpener extends ListenerTask {

    private Entity attachment;
    private Context context;
    private String chooserTitle;
    private String unsupportedMessage;
    private String openedMessage;

    /**
     * Set by downloadAttachment when an IOException aborts the write; deliverResult then shows
     * only this error and launches nothing.
     */
    private Exception error = null;
    private File file;
    /**
     * True when the file went to public Downloads; it picks both the output stream and whether a
     * file URI or a FileProvider content URI reaches the viewer.
     */
    private boolean savedToDownloads;
    private String contentType;

    public AttachmentOpener(Context context, FileReadyListener listener, String message, Entity attachment,
                            String chooserTitle, String unsupportedMessage, String openedMessage) {
        super(listener, message);
        this.context = context;
        this.attachment = attachment;
        this.chooserTitle = chooserTitle;
        this.unsupportedMessage = unsupportedMessage;
        this.openedMessage = openedMessage;
    }

    @Override
    protected final Object doInBackground(Object[] params) { return downloadAttachment(); }

    private Void downloadAttachment() {
        try {
            String fileName = AddressFormatter.getAttachmentName(this.context, this.attachment);
            if (fileName != null) {
                // keep only the last path segment of the name given in the message
                fileName = new File(fileName).getName();
            }
            file = null;
            if (AppUtils.isExternalStorageWritable()) {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                //noinspection ResultOfMethodCallIgnored
                downloads.mkdirs();
                file = AppUtils.createUniqueFile(downloads, fileName);
                // Drops the unique file when its canonical parent is not the Downloads directory
                // itself, for example when the resolved path lands elsewhere, so the
                // private-storage branch below is used instead.
                if (file != null && !downloads.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    file = null;
                }
            }
            savedToDownloads = file != null;
            if (!savedToDownloads) {
                // fall back to private app storage; the viewer app reads it through the file provider
                file = context.getFileStreamPath(fileName);
                file.deleteOnExit();
                ((FileReadyListener) listener).onFileReady(file.getAbsolutePath());
            }
            // Attachments without a MIME type are treated as generic binary data, and the same
            // type is later put on the view intent.
            contentType = attachment.getMimeType() != null ? attachment.getMimeType() : "application/octet-stream";
            // An attached message is re-serialized with mime4j's writer; any other body is cast to
            // a single part and its stream is copied byte for byte into the chosen file.
            if (attachment.getBody() instanceof MessageImpl) {
                (new DefaultMessageWriter()).writeMessage((MessageImpl) attachment.getBody(), savedToDownloads ? new FileOutputStream(file) :
                        context.openFileOutput(fileName, Context.MODE_PRIVATE));
            } else {
                SingleBody body = (SingleBody) attachment.getBody();
                IOUtils.copy(body.getInputStream(), savedToDownloads ? new FileOutputStream(file) :
                        context.openFileOutput(fileName, Context.MODE_PRIVATE));
            }
        } catch (IOException e) {
            error = e;
        }
        return null;
    }

    @Override
    public final void deliverResult() {
        if (error != null) {
            // An exception without a message falls back to toString, so the toast is never blank.
            Toast.makeText(context, error.getMessage() == null ? error.toString() : error.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            if (savedToDownloads) {
                Toast.makeText(context, String.format(openedMessage, file.getAbsoluteFile()), Toast.LENGTH_LONG).show();
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file in Downloads is addressed by a plain file URI, while a private file needs
                // a content URI from the FileProvider registered under this authority; the
                // read-permission flag lets the chosen app open it.
                intent.setDataAndType(savedToDownloads ? Uri.fromFile(file)
                        : FileProvider.getUriForFile(context, "com.quadevan.contacts.files", file), contentType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(Intent.createChooser(intent, chooserTitle));
            } catch (ActivityNotFoundException e) {
                // Raised when no installed app handles the intent; the unsupported message gets
                // the content type as its format argument.
                Toast.makeText(context, String.format(unsupportedMessage, contentType), Toast.LENGTH_LONG).show();
            }
        }
    }

}
