/*
 * Shows contact groups as expandable rows whose children are inbox message headers, with each
 * group's headers loaded lazily through a LoaderManager. setGroups supplies the group list and
 * destroys loaders for groups that are no longer present. Asking for a group's children starts its
 * loader, whose id is the group id, and onLoadFinished stores the cursor under that id and
 * refreshes the list. Subclasses create and bind the views and respond through onDataChanged,
 * while getMergedCursor joins every loaded cursor.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.providers.MessageQueryColumns;
import com.quadevan.met.providers.MessagesCursorLoader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class CursorExpandableListAdapter extends
		BaseExpandableListAdapter implements LoaderManager.LoaderCallbacks {
	/**
	 * Null until setGroups is called; group positions index into this list.
	 */
	private GroupList groups;
	/**
	 * Maps each loader id, which equals the group id, to that group's loaded cursor.
	 */
	private SparseArray cursors;
	/**
	 * Cached merge of the values in cursors; it is set to null whenever an entry is put or
	 * removed, so getMergedCursor rebuilds it.
	 */
	private Cursor mergedCursor;
	private LoaderManager loaderManager;
	private Context context;

	public CursorExpandableListAdapter(Context context,
			LoaderManager loaderManager) {
		this.groups = null;
		this.cursors = new SparseArray();
		this.mergedCursor = null;

		this.context = context;
		this.loaderManager = loaderManager;
	}

	/**
	 * Moves the group's cursor to the child row and returns it, so the caller reads that row;
	 * returns null if the group, its cursor or the row is missing.
	 */
	private Cursor getChildCursor(int groupPosition, int childPosition) {
		Cursor groupCursor = null;
		ContactGroup group = findGroup(groupPosition);
		if (group != null) {
			Cursor cursor = getGroupCursor(group);
			if (cursor != null && cursor.moveToPosition(childPosition)) {
				groupCursor = cursor;
			}
		}
		return groupCursor;
	}

	private Cursor getGroupCursor(ContactGroup group) {
		Cursor cursor = (Cursor) cursors.get(group.id);
		// No cursor yet: start loading it, the result arrives later
		if (cursor == null) {
			loaderManager.initLoader(group.id, null,
					this);
		}
		return cursor;
	}

	/**
	 * Returns null for a position past the end, or when no groups are set.
	 */
	private ContactGroup findGroup(int groupPosition) {
		return ((this.groups == null) || (groupPosition >= this.groups.size()) ? null
				: (ContactGroup) this.groups.get(groupPosition));
	}

	protected abstract View newChildView(ViewGroup parent);

	public abstract void onDataChanged();

	@Override
	public final void onLoaderReset(Loader loader) {
		// The loader's data is no longer valid, so its entry is dropped before the list is
		// invalidated.
		this.cursors.remove(loader.getId());
		this.mergedCursor = null;
		onDataChanged();
		notifyDataSetInvalidated();
	}

	@Override
	public final void onLoadFinished(Loader loader,
			Object data) {
		// Replaces any earlier cursor stored for this group id.
		this.cursors.put(loader.getId(), (Cursor) data);
		this.mergedCursor = null;
		onDataChanged();
		notifyDataSetChanged();
	}

	protected abstract void bindChildView(
			View view, Context context, Cursor cursor);

	protected abstract void bindGroupView(View view,
			ContactGroup group);

	public final void setGroups(GroupList groups) {
		this.groups = groups;
		if (this.groups == null) {
			while (true) {
				// The body never removes entries itself, so each pass relies on onLoaderReset(loader) above
				// taking key 0 out of cursors.
				if (this.cursors.size() <= 0) {
					this.mergedCursor = null;
					notifyDataSetInvalidated();
					break;
				}
				int i = this.cursors.keyAt(0);
				loaderManager.destroyLoader(i);
			}
		} else {
			// Collects the ids of the new groups; any loaded cursor whose key is not among them is
			// destroyed and removed.
			Set ids = new HashSet();
			Iterator iterator = this.groups.iterator();

			while (true) {
				if (!iterator.hasNext()) {
					int index = 0;
					while (true) {
						if (index >= this.cursors.size()) {
							notifyDataSetChanged();
							break;
						}
						int key = this.cursors.keyAt(index);

						// The index advances only when nothing was removed, because a removal
						// shifts later keys down into the current index.
						if (!ids.contains(key)) {
							loaderManager.destroyLoader(key);
							this.cursors.remove(key);
							this.mergedCursor = null;
						} else {
							index++;
						}
					}
					break;
				}
				ids.add(((ContactGroup) iterator.next()).id);
			}
		}
	}

	/**
	 * Returns null when nothing is loaded. SparseArray keeps keys ascending, so the merged rows
	 * run by group id, not by list position.
	 */
	public final Cursor getMergedCursor() {
		if (this.cursors.size() == 0) {
			return null;
		}
		if (this.mergedCursor == null) {
			int cursorCount = this.cursors.size();
			Cursor[] groupCursors = new Cursor[cursorCount];
			for (int i = 0; i < cursorCount; i++) {
				groupCursors[i] = (Cursor) this.cursors.valueAt(i);
			}
			this.mergedCursor = new MergeCursor(groupCursors);
		}
		return this.mergedCursor;
	}

	protected abstract View newGroupView(
			ViewGroup parent);

	@Override
	public final Loader onCreateLoader(int group, Bundle args) {
		if (this.groups == null) {
			throw new IllegalStateException(
					"Group list not valid on onCreateLoader()");
		}

		ContactGroup contactGroup = this.groups.findGroupById(group);
		if (contactGroup == null) {
			throw new IllegalStateException(
					"Group not found on onCreateLoader()");
		}

		// Selects the inbox headers of the group's contact, newest date first.
		return new MessagesCursorLoader(context,
				Uri.withAppendedPath(MessageUris.headerListUri, "inbox"),
				MessageQueryColumns.HEADER_PROJECTION, "contact_id=?"
						+ " and flag_inbox=1",
				new String[] { Integer.toString(contactGroup.contactId) },
				"field_date DESC");

	}

	public Object getChild(int groupPosition, int childPosition) {
		return getChildCursor(groupPosition, childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		Cursor cursor = getChildCursor(groupPosition, childPosition);
		// Column 0 of the header row is the child id; 0 is returned when there is no row.
		return ((cursor == null) ? 0 : cursor.getLong(0));
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean lastChild, View convertView, ViewGroup parent) {

		Cursor cursor = getChildCursor(groupPosition, childPosition);
		if (cursor == null) {
			throw new IllegalStateException(
					"Child cursor not valid on getChildView()");
		}

		if (convertView == null) {
			convertView = newChildView(parent);
		}
		bindChildView(convertView, this.context, cursor);

		return convertView;
	}

	/**
	 * Returns zero until the group's cursor arrives; calling this starts the load, and
	 * onLoadFinished then notifies the list so the count is asked for again.
	 */
	public int getChildrenCount(int groupPosition) {
		int childCount = 0;

		ContactGroup group = findGroup(groupPosition);
		if (group != null) {
			Cursor cursor = getGroupCursor(group);
			if (cursor != null) {
				childCount = cursor.getCount();
			}
		}
		return childCount;
	}

	public Object getGroup(int groupPosition) {
		return findGroup(groupPosition);
	}

	public int getGroupCount() {
		return ((this.groups == null) ? 0 : this.groups.size());
	}

	public long getGroupId(int groupPosition) {
		ContactGroup group = findGroup(groupPosition);
		return ((group == null) ? 0L : group.id);
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ContactGroup group = findGroup(groupPosition);
		if (group == null) {
			throw new IllegalStateException(
					"Group list not valid on getGroupView()");
		}

		if (convertView == null) {
			convertView = newGroupView(parent);
		}
		bindGroupView(convertView, group);

		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Destroys the group's loader, which also removes its cursor through onLoaderReset, so a later
	 * expand starts a fresh load.
	 */
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);

		ContactGroup group = findGroup(groupPosition);
		if (group != null) {
			loaderManager.destroyLoader(group.id);
		}
	}
}
