/*
 * Starts a new save task that does not send and puts the message in the outbox; no server URIs are
 * given because nothing is sent.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * Keeps the message that could not be sent in the outbox.
 */
final class SaveOutboxListener implements DialogInterface.OnClickListener
{
	final MessageEdit editor;

	SaveOutboxListener(MessageEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		editor.currentTask = new MessageSaveTask(editor, false, true, null, null);
		editor.currentTask.execute(new Void[0]);
	}
}
