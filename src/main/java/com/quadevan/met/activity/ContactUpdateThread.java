/*
 * Worker thread that loads the screen's contact by email, saves it, and stores the contact and the
 * result message on the screen. It then posts refreshTask to the screen's handler.
 */
package com.quadevan.met.activity;

import com.quadevan.contacts.ContactSyncManager;

/**
 * Fetches the screen's contact from the server again and has the outcome shown.
 */
final class ContactUpdateThread extends Thread
{
	final ContactInfo screen;

	ContactUpdateThread(ContactInfo screen)
	{
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		ContactSyncManager manager = ContactSyncManager.getInstance(screen);
		screen.contact = manager.getContact(screen.email, true);
		screen.resultMessage = manager.saveContact(screen.contact);
		// Posted only after both fields are set, so the posted task reads the new values.
		screen.handler.post(screen.refreshTask);
	}
}
