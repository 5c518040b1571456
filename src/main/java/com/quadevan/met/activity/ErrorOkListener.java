/*
 * Dismisses the send-error dialog and does nothing more, so the editor stays open with its
 * message.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * Closes the send error; the message stays in the editor.
 */
final class ErrorOkListener implements DialogInterface.OnClickListener
{
	final MessageEdit editor;

	ErrorOkListener(MessageEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
