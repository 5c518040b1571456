/*
 * Immutable row for the grouped contact list, with a natural order for sorting.
 */
package com.quadevan.met.activity.view;

/**
 * One contact's group in the by-contact list: its title, category and unread count. Groups sort
 * by category, highest first, then by title.
 */
public final class ContactGroup implements Comparable {
	final int id;
	final String title;
	final int category;
	final int count;
	final int contactId;

	public ContactGroup(int id, String title, int category, int count, int contactId) {
		this.id = id;
		this.title = title;
		this.category = category;
		this.count = count;
		this.contactId = contactId;
	}

	@Override
	public final int compareTo(Object another) {
		ContactGroup other = (ContactGroup) another;
		// other.category - category sorts descending: categories 3 and 1 give 1 - 3 = -2 for the
		// 3, so it comes first; equal categories fall back to case-insensitive title order.
		return category != other.category ? other.category - category : title.compareToIgnoreCase(other.title);
	}
}
