/*
 * A list of ContactGroup entries with a linear lookup that returns the first group whose id
 * matches, or null.
 */
package com.quadevan.met.activity.view;

import java.util.ArrayList;
import java.util.Iterator;

public final class GroupList extends ArrayList {
	
	public final ContactGroup findGroupById (int id){
		ContactGroup group;
		
		Iterator iterator = iterator();
		while (true) {
			if (!iterator.hasNext()) {
				group = null;
				break;
			}
			group = (ContactGroup) iterator.next();
			if (group.id == id) {
				break;
			}
		}
		return group;
	}
}
