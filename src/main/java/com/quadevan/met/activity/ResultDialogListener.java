/*
 * Button handler for the contact update result dialog; it only dismisses the dialog and leaves the
 * screen as it is.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * Closes the update result.
 */
final class ResultDialogListener implements DialogInterface.OnClickListener
{
	final ContactInfo screen;

	ResultDialogListener(ContactInfo screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
