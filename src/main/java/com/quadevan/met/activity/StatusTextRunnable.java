/*
 * Runnable that sets the viewer's progress text, but skips it when viewCreated is false, because
 * the text can arrive after the view is gone.
 */
package com.quadevan.met.activity;

/**
 * Shows a loading step's text in the viewer's progress line.
 */
final class StatusTextRunnable implements Runnable
{
	final MessageViewFragment fragment;
	final String status;

	StatusTextRunnable(MessageViewFragment fragment, String status)
	{
		this.fragment = fragment;
		this.status = status;
	}

	@Override
	public final void run()
	{
		if (fragment.viewCreated)
			fragment.openProgressText.setText(status);
	}
}
