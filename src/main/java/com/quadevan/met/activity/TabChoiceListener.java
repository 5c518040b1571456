/*
 * Maps the chosen list position to a category with 3 - which (position 0 gives 3, 1 gives 2, 2
 * gives 1) and has the fragment change the sender's category.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

/**
 * The sender's new category from the Top / Low / No choice: 3, 2 or 1.
 */
final class TabChoiceListener implements DialogInterface.OnClickListener
{
	final MessageViewFragment fragment;
	final CharSequence[] choices;

	TabChoiceListener(MessageViewFragment fragment, CharSequence[] choices)
	{
		this.fragment = fragment;
		this.choices = choices;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		fragment.changeCategory(3 - which);
	}
}
