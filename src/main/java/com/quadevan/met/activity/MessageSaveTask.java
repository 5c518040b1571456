/*
 * Saves the message being edited as a stored row plus a MIME file and, when asked, sends it.
 * onPreExecute picks the header row and builds the message on the main thread. doInBackground
 * stores the message as a draft or outbox row, then sends it and marks the row as sent.
 * onPostExecute reports to the editor. Any failure is kept in error and reported only at the end.
 */
package com.quadevan.met.activity;

import android.os.AsyncTask;

import com.quadevan.contacts.R;
import com.quadevan.contacts.TransportFactory;
import com.quadevan.met.imap.ImapConnection;
import com.quadevan.met.imap.SmtpTransport;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.storage.MailStorage;
import com.quadevan.met.storage.MailSync;
import com.quadevan.transport.store.FolderStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.message.DefaultMessageWriter;

/**
 * Stores the edited message (a new row, or the draft or outbox row it was opened from) with its
 * file, as a draft, in the outbox, or to be sent; sends it when asked and then keeps it as sent.
 * The editor finishes on success and shows the send error otherwise.
 */
final class MessageSaveTask extends AsyncTask
{
	final MessageEdit editor;
	private final boolean send;
	private final boolean toOutbox;
	private final String outgoingUri;
	private final String incomingUri;
	private Message message;
	private MessageHeader header;
	private Exception error;

	MessageSaveTask(MessageEdit editor, boolean send, boolean toOutbox, String outgoingUri, String incomingUri)
	{
		this.editor = editor;
		this.send = send;
		this.toOutbox = toOutbox;
		this.outgoingUri = outgoingUri;
		this.incomingUri = incomingUri;
	}

	@Override
	protected final void onPreExecute()
	{
		editor.showProgress(editor.getString(send ? R.string.ac_message_edit_sending : R.string.ac_message_edit_saving));
		// the editor's header is the original of a reply or forward unless it is a draft or outbox
		MessageHeader opened = editor.draftMessage;
		// A draft or outbox row is reused, so saving updates it in place; any other opened header,
		// such as a reply's original, gets a fresh row.
		header = opened != null && (opened.draft || opened.outbox) ? opened : new MessageHeader(editor);
		try
		{
			// The message is built here rather than in the background. If building fails, the
			// error is kept and doInBackground does nothing.
			message = editor.buildMessage();
		}
		catch (Exception e)
		{
			error = e;
		}
	}

	private void store() throws Exception
	{
		// rowId -1 marks a row not yet saved. It is read before save(), and after save() rowId is
		// the saved row's id, used for the file and the folder.
		boolean added = header.rowId == -1;
		header.loadFromMessage(message, true);
		header.setRead(true);
		header.save();
		File file = MailStorage.getInstance(editor).getFile(header.rowId, false);
		// When MailStorage gives no file, only the row is kept.
		if (file != null)
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				new DefaultMessageWriter().writeMessage(message, out);
			}
			finally
			{
				out.close();
			}
		}
		// Only a row created by this save is added to a folder; a reopened row keeps its existing
		// entry.
		if (added)
			FolderStore.getInstance(editor).addMessageUid(header.rowId, header.outbox ? 6 : 5);
		editor.draftMessage = header;
		MailSync.getInstance(editor).refreshAll();
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		if (error != null)
			return null;
		try
		{
			// kept as a draft (or in the outbox) until it is sent
			header.outbox = header.outbox || toOutbox;
			// The outbox flag never turns false here. For example, toOutbox true gives outbox true
			// and draft false, while a plain save of a new message gives draft true.
			header.draft = !header.outbox;
			// The message is stored before sending, so a failed send leaves it kept as a draft or
			// in the outbox.
			store();
			if (send)
			{
				ImapConnection transport = TransportFactory.createOutgoing(outgoingUri, incomingUri);
				try
				{
					transport.open();
					((SmtpTransport) transport).send(message);
				}
				finally
				{
					// The transport is closed even when opening it or sending throws.
					transport.close();
				}
				header.draft = false;
				header.outbox = false;
				header.sent = true;
				// the stored file is already the sent message: only the row and its folder change
				header.save();
				FolderStore.getInstance(editor).addMessageUid(header.rowId, 2);
				MailSync.getInstance(editor).refreshAll();
			}
		}
		catch (Exception e)
		{
			error = e;
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		if (!isCancelled())
		{
			editor.resetTasks();
			// On failure the editor stays open, and header.outbox is passed along with the error.
			if (error != null)
				editor.showSendError(error, header.outbox);
			else
			{
				editor.saveFromAccount();
				editor.finish();
			}
		}
	}
}
