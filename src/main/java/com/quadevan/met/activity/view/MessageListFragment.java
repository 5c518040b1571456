/*
 * Shows the messages of one tab of Main as an expandable list and lets the user act on one message
 * or on a checked set. onCreate reads the tab index, onCreateView looks up that tab's
 * MessagesLoaderHelper and wires the actions panel, and onActivityCreated builds the adapter and
 * starts the loader that fills it with a GroupList. The selection lives in adapter.checkedIds and
 * is shared by the check-all box, the actions panel and the context menu. Each action copies the
 * ids and hands them to a Runnable on a new thread, which calls MailSync.
 */
package com.quadevan.met.activity.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.BaseListFragment;
import com.quadevan.met.activity.Main;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.providers.MessagesDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MessageListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks, View.OnClickListener, MessageSelectionListener {

	/**
	 * Created in onActivityCreated, so it is null before then. ToggleReadTask reads its merged
	 * cursor from a worker thread.
	 */
	MessageListAdapter2 adapter = null;
	/**
	 * Set in onCreateView from the tab list. DeleteTask reads its folder to choose between
	 * deleting for good and moving to folder 4.
	 */
	protected MessagesLoaderHelper messagesHelper = null;
	private CheckBox checkAllBox;
	/**
	 * Shown only while at least one row is checked; it also holds the check-all box.
	 */
	private View actionsPanel;

	private View emptyView;

	protected int tabIndex;

	/**
	 * The index is stored under "idx" and read back into tabIndex by onCreate.
	 */
	public static MessageListFragment newInstance(int index) {
		MessageListFragment f = new MessageListFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("idx", index);
		f.setArguments(args);
		return f;
	}

	/**
	 * The expression yields 1 when flag_unread is 0, so column 0 reads 1 for a read message.
	 */
	private static final String[] READ_PROJECTION = new String[] { "flag_unread=0" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Depends on tabIndex having been read in onCreate; the tab at that index must be a
		// MessagesLoaderHelper.
		messagesHelper = (MessagesLoaderHelper) ((Main) getActivity()).getTabs().get(this.tabIndex);

		View root = inflater.inflate(R.layout.messages_list_by_contact,
				container, false);

		// The empty view must be a TextView. onLoadFinished checks whether it is visible to drop a
		// stale selection.
		emptyView = root.findViewById(android.R.id.empty);
		((TextView) emptyView).setText(messagesHelper.emptyText);

		// give the containers ListFragment's fixed ids
		root.findViewById(R.id.list_container).setId(LIST_CONTAINER_ID);
		root.findViewById(R.id.loading_container).setId(PROGRESS_CONTAINER_ID);

		actionsPanel = root.findViewById(R.id.messages_actions_panel);
		checkAllBox = (CheckBox) actionsPanel.findViewById(R.id.check_all);
		// The check-all box and both buttons share onClick, which tells them apart by view id.
		checkAllBox.setOnClickListener(this);
		actionsPanel.findViewById(R.id.button_delete_selected)
				.setOnClickListener(this);
		actionsPanel.findViewById(R.id.button_toggleread_selected)
				.setOnClickListener(this);
		return root;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs the "idx" argument set by newInstance; a fragment built without arguments fails
		// here with a null Bundle.
		this.tabIndex = getArguments().getInt("idx");
	}

	@Override
	public void setStarred(long id, boolean value) {
		// The single id goes in a one-element list so the same MailSync list call serves one
		// message; the write runs off the UI thread.
		new Thread(new StarSingleTask(this, Collections.singletonList(id),
				value)).start();
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Drops the groups so the adapter stops using data from the reset loader.
		this.adapter.setGroups(null);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, so every id gets a GroupListLoader.
		return new GroupListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		GroupList groups = (GroupList) data;
		adapter.setGroups(groups);
		// setGroups runs first so that onDataChanged works on the new groups.
		adapter.onDataChanged();
		// The second argument is true only while the fragment is resumed.
		if (isResumed()) {
			super.setListShown(true, true);

		} else {
			super.setListShown(true, false);
		}
		// A visible empty view means no rows, so any checked ids no longer match anything and are
		// cleared.
		if (emptyView.getVisibility() == View.VISIBLE) {
			clearSelection();
		}
	}

	@Override
	public void onSelectionChanged(boolean checked, int selectedCount) {
		// Unchecking any row unchecks check-all. Checking a row never checks it, even when every
		// row ends up checked.
		if (!checked) {
			this.checkAllBox.setChecked(false);
		}
		setActionsPanelVisible(selectedCount > 0);
	}

	/**
	 * Adds column 0 of every row of the merged cursor to the given set without clearing it first;
	 * the set ignores duplicates. An empty cursor adds nothing, because moveToFirst returns false.
	 */
	private void collectAllIds(HashSet<Long> result) {
		Cursor cursor = this.adapter.getMergedCursor();
		if (cursor.moveToFirst()) {
			do {
				Long id = cursor.getLong(0);
				result.add(id);
			} while (cursor.moveToNext());
		}
	}

	private void markSelectedAsSpam(Set<Long> selected) {
		// Copies the set so the worker thread is not affected when checkedIds is later changed or
		// cleared on the UI thread.
		Set<Long> copy = new HashSet<Long>(selected);
		new Thread(new SpamTask(this, copy)).start();
	}

	private void deleteOrRestore(Set<Long> selected, boolean restore) {
		Set<Long> copy = new HashSet<Long>(selected);
		// With restore true DeleteTask sets folder 1; otherwise it picks its action from the tab's
		// folder.
		new Thread(new DeleteTask(this, restore, copy)).start();
	}

	/**
	 * The flag is passed on as restore, so true puts the message in folder 1 and false sends it
	 * through the delete path.
	 */
	private void moveSingleToTrash(long id, boolean fromTrash) {
		deleteOrRestore(new HashSet<Long>(Collections.singletonList(id)),
				fromTrash);
	}

	private void setRead(long id, boolean value) {
		new Thread(new ReadSingleTask(this, Collections.singletonList(id),
				value)).start();
	}

	private void setActionsPanelVisible(boolean visible) {
		int newVisibility = visible ? View.VISIBLE : View.GONE;
		// Animates only on a real change, so repeated calls with the same value do not restart the
		// fade.
		if (this.actionsPanel.getVisibility() != newVisibility) {
			switch (newVisibility) {
			case View.VISIBLE:
				this.actionsPanel.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				break;
			default:
				this.actionsPanel.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				break;
			}
			this.actionsPanel.setVisibility(newVisibility);
		}
		// Always unchecks check-all, even when showing the panel, so callers that want it checked
		// must set it afterwards.
		this.checkAllBox.setChecked(false);
	}

	private void clearSelection() {
		// Redraws the list only when something was actually checked.
		if (this.adapter.checkedIds.size() > 0) {
			this.adapter.checkedIds.clear();
			this.adapter.notifyDataSetChanged();
		}
		this.checkAllBox.setChecked(false);
		setActionsPanelVisible(false);
	}

	// true as soon as one selected row has the given flag value in the column
	final boolean anySelectedHasFlag(Set<Long> selection, int columnId,
			boolean flag) {
		Cursor cursor = this.adapter.getMergedCursor();
		// A null or closed cursor yields false. moveToPosition(-1) restarts the scan from before
		// the first row, wherever an earlier caller left the cursor.
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				final long id = cursor.getLong(0);
				// The column must hold exactly 1 or 0. For example, selection {7}, row 7 with 0 in
				// the column and flag false gives true at that row.
				if (selection.contains(id)
						&& cursor.getInt(columnId) == (flag ? 1 : 0)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private void setSelectedStarred(Set<Long> selected, boolean flag) {
		// Copies the set so the worker thread has its own snapshot of the selection.
		Set<Long> copy = new HashSet<Long>(selected);
		new Thread(new SetSelectedStarredTask(this, copy, flag)).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers this fragment so that long presses on list rows reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
		adapter = new MessageListAdapter2(getActivity(), this, getLoaderManager());
		setListAdapter(adapter);
		// Hides the list until the first load finishes and onLoadFinished shows it.
		super.setListShown(false, true);

		// Starts loader 0 with this fragment as callback; onCreateLoader builds its GroupListLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		((Main) getActivity()).openMessage(id);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item clicks are offered to each fragment, so a fragment whose tab is not current
		// returns false and leaves the item to the others.
		if (!((Main) getActivity()).isCurrentTab(this.tabIndex)) {
			return false;
		}
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		long packedPositionType = ExpandableListView
				.getPackedPositionType(info.packedPosition);
		// Group rows have no actions here.
		if (packedPositionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			return false;

		switch (item.getItemId()) {
		case R.id.message_context_delete_current: {
			moveSingleToTrash(info.id, false);
			return true;
		}
		case R.id.message_context_mark_current_readed: {
			setRead(info.id, true);
			return true;
		}
		case R.id.message_context_mark_current_unreaded: {
			setRead(info.id, false);
			return true;
		}
		case R.id.message_context_spam_current: {
			markSelectedAsSpam(new HashSet<Long>(Collections.singletonList(info.id)));
			return true;
		}
		case R.id.message_context_spam_selected: {
			// The same spam task serves the whole selection; markSelectedAsSpam copies checkedIds
			// first.
			markSelectedAsSpam(this.adapter.checkedIds);
			return true;
		}
		case R.id.message_context_restore_current: {
			// Passing true restores the message.
			moveSingleToTrash(info.id, true);
			return true;
		}
		case R.id.message_context_restore_selected: {
			deleteOrRestore(this.adapter.checkedIds, true);
			return true;
		}
		case R.id.message_context_mark_selected_starred: {
			setSelectedStarred(this.adapter.checkedIds, true);
			return true;
		}
		case R.id.message_context_mark_selected_unstarred: {
			setSelectedStarred(this.adapter.checkedIds, false);
			return true;
		}
		case R.id.message_context_select_all: {
			// setActionsPanelVisible unchecks the box, so checking it has to come after that call.
			// invalidateViews then redraws every row's checkbox.
			collectAllIds(this.adapter.checkedIds);
			setActionsPanelVisible(true);
			this.checkAllBox.setChecked(true);
			this.getListView().invalidateViews();
			return true;
		}
		case R.id.message_context_select_none: {
			clearSelection();
			return true;
		}
		case R.id.message_context_change_priority: {
			// Loads the header of the pressed message. The dialog is shown only when rowId is not
			// -1.
			MessageHeader header = new MessageHeader(getActivity(), info.id);

				if (header.rowId != -1) {
					final ArrayList<CharSequence> options = new ArrayList<CharSequence>();

					final String sender = header.getSenderKey();

					final ContactSyncManager contactSyncManager = ContactSyncManager.getInstance(getActivity());

					// The order of these labels does not matter to the listener, which matches the
					// clicked text against the same strings to pick 3, 2 or 1.
					options.add(getString(R.string.ac_main_tab_caption_top_long));
					options.add(getString(R.string.ac_main_tab_caption_low_long));
					options.add(getString(R.string.ac_main_tab_caption_no_long));

					final CharSequence[] array = options
							.toArray(new CharSequence[options.size()]);

					Dialog alertDialog = new AlertDialog.Builder(getActivity())
							.setTitle(sender)
							.setItems(array, new PriorityDialogListener(this, array, contactSyncManager, sender))
							.create();
					alertDialog.show();
				}

			// Returns true even when no dialog was shown.
			return true;
		}
		default:
			// Items not handled here go to the base class.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_all:
			CheckBox cb = (CheckBox) v;
			// isChecked already holds the state after the click. The box sits in the visible
			// actions panel, so the panel needs no change when checking all.
			if (cb.isChecked()) {
				collectAllIds(this.adapter.checkedIds);
			} else {
				// Unchecking also hides the panel through clearSelection.
				this.clearSelection();
			}
			this.getListView().invalidateViews();
			break;
		case R.id.button_delete_selected:
			// DeleteTask decides, from the tab's folder, whether the messages are deleted for good
			// or moved to folder 4.
			deleteOrRestore(this.adapter.checkedIds, false);
			break;
		case R.id.button_toggleread_selected:
			// Copies the selection before handing it to the worker thread, like the other actions.
			new Thread(new ToggleReadTask(this, new HashSet<Long>(this.adapter.checkedIds))).start();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		long packedPositionType = ExpandableListView
				.getPackedPositionType(info.packedPosition);
		// No menu is built for group rows.
		if (packedPositionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			return;

		getActivity().getMenuInflater().inflate(R.menu.message_list_context, menu);

		// With no selection the menu offers actions on the pressed message; with one, it offers
		// actions on the checked set.
		boolean hasSelection = this.adapter.checkedIds.size() > 0;
		if (!hasSelection) {
			// Reads the pressed message's read state from the database. READ_PROJECTION makes
			// column 0 equal to 1 for a read message.
			Cursor c = MessagesDatabaseHelper
					.getInstance(
							getActivity())
					.getReadableDatabase()
					.query("message_headers",
							MessageListFragment.READ_PROJECTION,
							"_id=?",
							new String[] { Long
									.toString(info.id) }, null, null, null);
			boolean isRead;
			try {
				if (!c.moveToFirst()) {
					// If the row is gone, a toast is shown and the method returns before any item
					// visibility is set.
					Toast.makeText(
							getActivity(),
							R.string.message_list_error_cant_find_message,
							Toast.LENGTH_LONG).show();
					return;
				}
				isRead = c.getInt(0) == 1;
			} finally {
				// The cursor is closed in finally, on the early return as well.
				c.close();
			}
			// Only the opposite action is offered: a read message shows mark-unread, an unread one
			// mark-read.
			menu.findItem(R.id.message_context_mark_current_readed)
					.setVisible(!isRead);
			menu.findItem(R.id.message_context_mark_current_unreaded)
					.setVisible(isRead);
		} else {
			menu.findItem(R.id.message_context_mark_current_readed)
					.setVisible(false);
			menu.findItem(R.id.message_context_mark_current_unreaded)
					.setVisible(false);
		}
		// Select-all is hidden once the check-all box is checked.
		menu.findItem(R.id.message_context_select_all).setVisible(
				!this.checkAllBox.isChecked());

		// Both restore items are always hidden in this menu.
		menu.findItem(R.id.message_context_restore_current).setVisible(false);
		menu.findItem(R.id.message_context_restore_selected).setVisible(false);
		menu.findItem(R.id.message_context_spam_current).setVisible(
				!hasSelection);
		menu.findItem(R.id.message_context_spam_selected).setVisible(
				hasSelection);
		// True if any checked row has 0 in column 6. For example, checked {3, 9} where row 9 holds
		// 0 shows mark-starred; if neither holds 0, mark-unstarred shows instead.
		boolean hasUnstarred = this.anySelectedHasFlag(
				this.adapter.checkedIds, 6, false);
		menu.findItem(R.id.message_context_mark_selected_starred).setVisible(
				hasSelection && hasUnstarred);
		menu.findItem(R.id.message_context_mark_selected_unstarred)
				.setVisible(hasSelection && !hasUnstarred);

		menu.findItem(R.id.message_context_select_none).setVisible(
				hasSelection);
		// Priority and single-message delete appear only when nothing is checked.
		menu.findItem(R.id.message_context_change_priority).setVisible(
				!hasSelection);
		menu.findItem(R.id.message_context_delete_current).setVisible(
				!hasSelection);
	}
}
