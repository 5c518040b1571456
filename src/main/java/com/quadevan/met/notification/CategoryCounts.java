/*
 * Tallies one sync's new messages for MailNotifier, which reads the three package-private counters
 * directly; each starts at zero.
 */
package com.quadevan.met.notification;

/**
 * New unread inbox messages of one sync, counted by their sender's category: 3 top, 2 low, any
 * other none.
 */
public final class CategoryCounts
{
	int high;
	int low;
	int no;

	public final void increment(int category)
	{
		switch (category)
		{
			case 3:
				high++;
				break;
			case 2:
				low++;
				break;
			default:
				no++;
				break;
		}
	}
}
