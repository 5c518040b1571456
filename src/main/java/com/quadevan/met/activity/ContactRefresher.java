/*
 * Runnable that calls the contact screen's showUpdateResult on whichever thread it is posted to.
 */
package com.quadevan.met.activity;

/**
 * Posted to the main thread when an update from the server has ended.
 */
final class ContactRefresher implements Runnable
{
	final ContactInfo screen;

	ContactRefresher(ContactInfo screen)
	{
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		screen.showUpdateResult();
	}
}
