/*
 * Cancel handler for the same dialog: backing out also finishes the form with RESULT_OK, the same
 * as the button, because the account already exists.
 */
package com.quadevan.met.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the "account created" dialog ends the form with OK as well: the account exists.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final QuadeVanAccountEdit editor;

	DialogCancelListener(QuadeVanAccountEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		editor.setResult(Activity.RESULT_OK);
		editor.finish();
	}
}
