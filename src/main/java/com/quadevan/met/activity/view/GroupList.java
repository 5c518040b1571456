package com.quadevan.met.activity.view;

import java.util.ArrayList;
import java.util.Iterator;

public final class GroupList extends ArrayList {
	
	/**
	 * Linear scan; returns the first group with that id, or null.
	 */
	public final ContactGroup findGroupById (int id){
		ContactGroup localContactGroup;
		
		Iterator iterator = iterator();
		while (true) {
			if (!iterator.hasNext()) {
				localContactGroup = null;
				break;
			}
			localContactGroup = (ContactGroup) iterator.next();
			if (localContactGroup.id == id) {
				break;
			}
		}
		return localContactGroup;
	}
}
