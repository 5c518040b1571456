/*
 * MailNotifier calls refresh after every sync, with or without new mail.
 */
package com.quadevan.met.notification;

/**
 * Told by MailNotifier when a sync has ended.
 */
public interface MailRefreshListener
{
	void refresh();
}
