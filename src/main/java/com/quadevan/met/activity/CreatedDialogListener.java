/*
 * Click handler for the account-created dialog: any button sets RESULT_OK on the form and finishes
 * it, so the caller learns that an account now exists.
 */
package com.quadevan.met.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on the "account created" dialog ends the form with OK, which ends the account screen too.
 */
final class CreatedDialogListener implements DialogInterface.OnClickListener
{
	final QuadeVanAccountEdit editor;

	CreatedDialogListener(QuadeVanAccountEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		editor.setResult(Activity.RESULT_OK);
		editor.finish();
	}
}
