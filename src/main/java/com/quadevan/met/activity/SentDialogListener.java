/*
 * Button handler for the password-reset dialog; it only dismisses the dialog, and the account form
 * stays open.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * Closes the "reset requested" dialog.
 */
final class SentDialogListener implements DialogInterface.OnClickListener
{
	final QuadeVanAccountEdit editor;

	SentDialogListener(QuadeVanAccountEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
