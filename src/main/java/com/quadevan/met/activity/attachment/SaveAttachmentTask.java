/*
 * Writes one MIME attachment into the public Downloads directory in the background, then shows a
 * long toast with either the saved path or the error. doInBackground records the chosen file or
 * the caught exception in fields, and deliverResult reads them afterwards.
 */
package com.quadevan.met.activity.attachment;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.met.messages.AddressFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.message.DefaultMessageWriter;

/**
 * Saves an attachment under its name in the Downloads folder and tells where.
 */
public final class SaveAttachmentTask extends ListenerTask {

    private final Context context;

    private final Entity attachment;

    private final String errorText;

    private final String savedFormat;

    private File file;

    private Exception error;

    public SaveAttachmentTask(Context context, TaskListener listener, String message, Entity attachment, String errorText,
            String savedFormat) {
        super(listener, message);
        this.context = context;
        this.attachment = attachment;
        this.errorText = errorText;
        this.savedFormat = savedFormat;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The return value is ignored; if the directory is still missing, opening the stream
            // throws and the failure is reported as the error.
            downloads.mkdirs();
            // getName keeps only the last path segment of the attachment name, so "a/b.pdf"
            // becomes "b.pdf" inside Downloads; createUniqueFile then picks the file to write.
            file = AppUtils.createUniqueFile(downloads, new File(AddressFormatter.getAttachmentName(context, attachment)).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                // A body that is a Message is serialised whole; any other body is cast to
                // SingleBody, and a body that is neither fails the cast and is reported as the
                // error.
                if (attachment.getBody() instanceof Message) {
                    new DefaultMessageWriter().writeMessage((Message) attachment.getBody(), out);
                } else {
                    ((SingleBody) attachment.getBody()).writeTo(out);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    public void deliverResult() {
        // savedFormat gets the absolute path as its one argument; on error, the exception itself
        // is shown when it has no message.
        Toast.makeText(context, error == null ? String.format(savedFormat, file.getAbsolutePath())
                : errorText + ": " + (error.getMessage() == null ? error : error.getMessage()), Toast.LENGTH_LONG).show();
    }
}
