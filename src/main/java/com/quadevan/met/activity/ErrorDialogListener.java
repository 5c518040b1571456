/*
 * Button handler that only dismisses the dialog; the form is not finished and keeps what was
 * typed.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * Closes the error dialog; the form stays for another try.
 */
final class ErrorDialogListener implements DialogInterface.OnClickListener
{
	final QuadeVanAccountEdit editor;

	ErrorDialogListener(QuadeVanAccountEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
