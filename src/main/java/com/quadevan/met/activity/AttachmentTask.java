/*
 * Adds attachment URIs to a MessageEdit in the background, showing a progress message first and
 * then resetting the editor's tasks and refreshing its attachment views. A failing URI does not
 * stop the others, but a later failure replaces an earlier one, so only the last is shown as a
 * toast.
 */
package com.quadevan.met.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quadevan.contacts.R;

import java.io.IOException;

final class AttachmentTask extends AsyncTask {
  private Exception error = null;
  final MessageEdit editor;
  public AttachmentTask(MessageEdit editor) {
    super();
    this.editor = editor;
  }
  private Void addAttachments(Uri... args) {
    for ( Uri uri : args )
      try {
        editor.addAttachment(uri);
      } catch ( IOException exception ) {
        error = exception;
      }
    return null;
  }
  @Override
  protected final Object doInBackground(Object[] args) {
    // The params array must itself be a Uri[], for example a Uri array passed to execute, or the
    // cast throws.
    return addAttachments((Uri[])args);
  }
  @Override
  protected final void onPostExecute(Object result) {
    // A cancelled task leaves the editor untouched.
    if ( !isCancelled() ) {
      editor.resetTasks();
      editor.refreshAttachmentViews();
      if ( error != null )
        Toast.makeText(editor, error.getMessage() == null ? error.toString() : error.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
  @Override
  protected final void onPreExecute() {
    editor.showProgress(editor.getString(R.string.ac_message_edit_adding_attachment));
  }
}
