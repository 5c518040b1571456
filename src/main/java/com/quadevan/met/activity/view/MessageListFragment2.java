/*
 * Shows the messages of one tab of Main in a list. newInstance stores the tab index, onCreate
 * reads it, onCreateView fetches the MessagesLoaderHelper for it, and onActivityCreated picks an
 * adapter subclass by page and starts loader 0. Lifecycle order matters because adapter and tab
 * are null until those steps have run. The selection lives in adapter.selectedIds. The actions
 * panel and select-all box follow it through onSelectionChanged, and onLoadFinished drops ids that
 * are no longer loaded. Star, read, delete, restore and spam changes run on new threads through
 * runnables, each given its own copy of the ids.
 */
package com.quadevan.met.activity.view;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.BaseListFragment;
import com.quadevan.met.activity.Main;
import com.quadevan.met.activity.MessageEdit;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.providers.MessagesCursorLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents list of messages with some filter applied to show, based on the active tab
 */
public final class MessageListFragment2 extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, MessageSelectionListener {

    /**
     * Null until onActivityCreated runs. There the subclass is picked from tab.pageIndex.
     */
    MessageListAdapter adapter = null;

    /**
     * Set in onCreateView; supplies the loader query, the empty text and the folder checks used by
     * the context menu and clicks.
     */
    protected MessagesLoaderHelper tab = null;
    /**
     * Comes from the "idx" argument and selects this fragment's entry in Main's tabs.
     */
    protected int tabIndex;
    /**
     * Its visibility is checked after each load to clear the selection when the list is empty.
     */
    private View emptyView;
    /**
     * Holds the select-all box and the delete and toggle-read buttons; it is faded in and out by
     * setActionsVisible.
     */
    private View actionsPanel;
    private CheckBox selectAllBox;

    /**
     * Return new instance
     * 
     * @param index If there are multiple fragments in an activity, each fragment created must have supplied a unique value (index) here.
     * @return New instance.
     */
    public static MessageListFragment2 newInstance(int index) {
        MessageListFragment2 f = new MessageListFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("idx", index);
        // The index is stored under "idx" and read back in onCreate.
        f.setArguments(bundle);
        return f;
    }

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the host activity to be Main and tabIndex already read in onCreate, which runs
        // before onCreateView.
        tab = (MessagesLoaderHelper) ((Main) getActivity()).getTabs().get(tabIndex);

        View v = inflater.inflate(R.layout.messages_list, container, false);
		emptyView = v.findViewById(android.R.id.empty);
		((TextView) emptyView).setText(tab.emptyText);
		// After inflation the two containers are given ListFragment's fixed ids in place of their
		// layout ids. Later lookups must use those ids.
		v.findViewById(R.id.list_container).setId(BaseListFragment.LIST_CONTAINER_ID);
		v.findViewById(R.id.loading_container).setId(BaseListFragment.PROGRESS_CONTAINER_ID);

		// The fragment handles the box and both buttons itself, telling them apart by id in
		// onClick.
		actionsPanel = v.findViewById(R.id.messages_actions_panel);
		selectAllBox = (CheckBox) actionsPanel.findViewById(R.id.check_all);
		selectAllBox.setOnClickListener(this);
		actionsPanel.findViewById(R.id.button_delete_selected).setOnClickListener(this);
		actionsPanel.findViewById(R.id.button_toggleread_selected).setOnClickListener(this);

		return v;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Every query part comes from tab, so each fragment loads its own tab's messages.
        return new MessagesCursorLoader(getActivity(), tab.baseUri, tab.projection, tab.selection, tab.selectionArgs, tab.sortOrder);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // The adapter lets go of the old cursor when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor c = (Cursor) data;
		adapter.swapCursor(c);
		// keep only the selected ids which are still present in the new data
		if (adapter.selectedIds.size() != 0) {
			// A null cursor drops the whole selection and reports a count of 0.
			Cursor cursor = adapter.getCursor();
			if (cursor == null) {
				adapter.selectedIds.clear();
				adapter.listener.onSelectionChanged(false, 0);
			} else {
				// Same pruning as the adapter's: selected {5, 9} with ids 5 and 7 loaded keeps {5}
				// and reports (false, 1).
				cursor.moveToPosition(-1);
				HashSet ids = new HashSet();
				int totalMessages = 0;
				while (cursor.moveToNext()) {
					totalMessages++;
					long id = cursor.getLong(0);
					if (adapter.selectedIds.contains(id)) {
						ids.add(id);
					}
				}
				adapter.selectedIds.clear();
				adapter.selectedIds.addAll(ids);
				int selectedMessages = adapter.selectedIds.size();
				adapter.listener.onSelectionChanged(totalMessages == selectedMessages, selectedMessages);
			}
		}
		// The list appears with animation once resumed and without animation before that, for
		// example on the first load.
		if (isResumed()) {
            super.setListShown(true);
        } else {
            super.setListShownNoAnimation(true);
        }

		// A visible empty view means there are no rows, so any selection and the actions panel are
		// cleared.
		if (emptyView.getVisibility() == View.VISIBLE) {
			clearSelection();
		}
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to come from newInstance; otherwise getArguments() is null.
        tabIndex = getArguments().getInt("idx");
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Long presses on rows now call onCreateContextMenu here.
        getListView().setOnCreateContextMenuListener(this);
        // Page 1 groups by priority, page 2 by date with priority layouts, and any other page by
        // date.
        switch(tab.pageIndex) {
            case 1:
                adapter = new PriorityGroupAdapter(getActivity(), this);
                break;
            case 2:
                adapter = new DatePriorityGroupAdapter(getActivity(), this);
                break;
            default:
                adapter = new DateGroupAdapter(getActivity(), this);
        }
        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished shows it.
        super.setListShown(false);
		// Loader 0 reports back to this fragment through onCreateLoader and onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
    }

    private void clearSelection() {
		// The rows are redrawn only if there was a selection; the box and panel are reset either
		// way.
		if (adapter.selectedIds.size() > 0) {
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
		selectAllBox.setChecked(false);
		setActionsVisible(false);
	}

    private void collectAllIds(HashSet selected) {
        // The cursor must be non-null here. An empty cursor adds nothing because moveToFirst
        // returns false.
        Cursor c = adapter.getCursor();
        if (c.moveToFirst()) {
            do {
                selected.add(c.getLong(0));
            } while (c.moveToNext());
        }
    }

    private void setStarredAll(final Set ids, boolean starred) {
        // The copy keeps the worker thread's set apart from later changes to selectedIds.
        new Thread(new SetStarredRunnable(this, new HashSet(ids), starred)).start();
    }

    private void setDeleted(final long id, boolean restore) {
        setDeleted(new HashSet(Collections.singletonList(id)), restore);
    }

    private void setDeleted(final Set ids, boolean restore) {
        // restore is true for the restore menu items and false for delete.
        new Thread(new MoveMessagesRunnable(this, restore, new HashSet(ids))).start();
    }

    private void setActionsVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        // The animation runs only when visibility actually changes, so repeated calls do not
        // restart the fade.
        if (actionsPanel.getVisibility() != visibility) {
            switch (visibility) {
                case View.GONE:
                    actionsPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    break;
                default:
                    actionsPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    break;
            }
            actionsPanel.setVisibility(visibility);
        }
        // This always unchecks the box, so a caller that wants it checked must set it afterwards,
        // as select-all in the menu does.
        selectAllBox.setChecked(false);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_all:
                // The checkbox has already toggled, so isChecked() is the state after the click.
                if (((CheckBox) v).isChecked()) {
                    collectAllIds(adapter.selectedIds);
                } else {
                    clearSelection();
                }
                // Redrawing the rows makes each checkbox icon match selectedIds again.
                getListView().invalidateViews();
                break;
            case R.id.button_toggleread_selected:
                new Thread(new SelectionUpdateRunnable(this, new HashSet(adapter.selectedIds))).start();
                break;
            case R.id.button_delete_selected:
                setDeleted(adapter.selectedIds, false);
                break;
        }
    }

    @Override
    public final void onSelectionChanged(boolean selectedAll, int selectedCount) {
        // This only ever unchecks the box; it never checks it.
        if (!selectedAll) {
			selectAllBox.setChecked(false);
		}
		setActionsVisible(selectedCount > 0);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Context menu clicks are offered to every fragment, so only the fragment of the visible
        // tab handles them. Returning false lets the next fragment try.
        if (!((Main) getActivity()).isCurrentTab(tabIndex)) {
            return false;
        }

        // Items acting on the pressed row return true at once. Items acting on the selection break
        // out to the final return true.
        switch (item.getItemId()) {
            case R.id.message_context_change_priority:
                // The id is the adapter's row id for the long-pressed item.
                long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                MessageHeader header = new MessageHeader(this.getActivity(), id);
                // The dialog appears only when the header has a rowId other than -1; the item
                // counts as handled either way.
                if (header.rowId != -1) {
                    ArrayList values = new ArrayList();
                    final String name = header.getSenderKey();

                    final ContactSyncManager contactSyncManager = ContactSyncManager.getInstance(getActivity());
                    // The choices are added in the order top, low, no, the same captions
                    // PriorityGroupAdapter uses for priorities 3, 2 and 1.
                    values.add(getString(R.string.ac_main_tab_caption_top_long));
                    values.add(getString(R.string.ac_main_tab_caption_low_long));
                    values.add(getString(R.string.ac_main_tab_caption_no_long));
                    final CharSequence[] choices = (CharSequence[]) values.toArray(new CharSequence[values.size()]);
                    new AlertDialog.Builder(this.getActivity())
                            .setTitle(name)
                            .setItems(choices, new CategoryClickListener(this, choices, contactSyncManager, name, header))
                            .create()
                            .show();
                }
                return true;
            case R.id.message_context_delete_current:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                setDeleted(id, false);
                return true;

            case R.id.message_context_mark_selected_unstarred:
                setStarredAll(adapter.selectedIds, false);
                break;
            case R.id.message_context_mark_selected_starred:
                setStarredAll(adapter.selectedIds, true);
                break;
            case R.id.message_context_restore_selected:
                setDeleted(adapter.selectedIds, true);
                break;
            case R.id.message_context_restore_current:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                setDeleted(id, true);
                return true;
            case R.id.message_context_spam_selected:
                markSpam(adapter.selectedIds);
                break;
            case R.id.message_context_spam_current:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                markSpam(new HashSet(Collections.singletonList(id)));
                return true;

            case R.id.message_context_mark_current_readed:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                setReadState(id, true);
                return true;

            case R.id.message_context_mark_current_unreaded:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                setReadState(id, false);
                return true;

            case R.id.message_context_select_all:
                collectAllIds(adapter.selectedIds);
                setActionsVisible(true);
                selectAllBox.setChecked(true);
                getListView().invalidateViews();
                break;

            case R.id.message_context_select_none:
                clearSelection();
                break;

            default:
                // Ids not handled here go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void markSpam(Set ids) {
        // The set is copied before it is handed to the thread.
        new Thread(new MarkSpamRunnable(this, new HashSet(ids))).start();
    }

    private void setReadState(long id, boolean readState) {
        // A single id is wrapped in a list for ReadUpdateTask.
        new Thread(new ReadUpdateTask(this, Collections.singletonList(id), readState)).start();
    }

	/**
	 * Returns true if any row whose id is in ids has flagIndex equal to 1 when value is true, or 0
	 * when it is false. A missing or closed cursor gives false. For example, flagIndex 6 with value
	 * false finds a selected unstarred row.
	 */
	final boolean hasFlagged(Set ids, int flagIndex, boolean value) {
        Cursor c = adapter.getCursor();
		if (c == null || c.isClosed()) {
			return false;
		}
		// Rewinds so the scan covers every row; the cursor is left at the match or past the end.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			if (!ids.contains(c.getLong(0))) {
				continue;
			}
			int state = c.getInt(flagIndex);
			if (state == (value ? 1 : 0)) {
				return true;
			}
		}
		return false;
	}

	@Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		// With a selection, the items act on the selected ids; without one, they act on the
		// pressed row.
		getActivity().getMenuInflater().inflate(R.menu.message_list_context, menu);
		final boolean hasSelection = adapter.selectedIds.size() > 0;
		boolean isRead;

        // mark readed/unreaded
        if (!hasSelection) {
            // The row is read at the pressed position. A column 5 of 0 counts as read, matching
            // the adapter's unread rule, so only the opposite mark is offered.
            Cursor cur = (Cursor) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            isRead = cur.getInt(5) == 0;
            menu.findItem(R.id.message_context_mark_current_readed).setVisible(!isRead);
            menu.findItem(R.id.message_context_mark_current_unreaded).setVisible(isRead);
        } else {
            menu.findItem(R.id.message_context_mark_current_readed).setVisible(false);
            menu.findItem(R.id.message_context_mark_current_unreaded).setVisible(false);
        }

        // restore selected/current
        menu.findItem(R.id.message_context_restore_current).setVisible(!hasSelection && (tab.isTrash() || tab.isSpam()));
        menu.findItem(R.id.message_context_restore_selected).setVisible(hasSelection && (tab.isTrash() || tab.isSpam()));

        // spam selected/current
        menu.findItem(R.id.message_context_spam_current).setVisible(!hasSelection && tab.isInbox());
        menu.findItem(R.id.message_context_spam_selected).setVisible(hasSelection && tab.isInbox());

        // star/unstar selected
        if (tab.folder == 1) {
            menu.findItem(R.id.message_context_mark_selected_starred).setVisible(false);
            menu.findItem(R.id.message_context_mark_selected_unstarred).setVisible(hasSelection);
        } else {
            boolean hasUnstarred = hasFlagged(adapter.selectedIds, 6, false);
            menu.findItem(R.id.message_context_mark_selected_starred).setVisible(hasSelection && hasUnstarred);
            menu.findItem(R.id.message_context_mark_selected_unstarred).setVisible(hasSelection && !hasUnstarred);
        }
		// select all/none
		menu.findItem(R.id.message_context_select_all).setVisible(!selectAllBox.isChecked());
		menu.findItem(R.id.message_context_select_none).setVisible(hasSelection);
		// change priority
		boolean allowChangePriority = !hasSelection && !tab.isDraft() && !tab.isOutbox() && tab.folder != 3 && !tab.isTrash();
		menu.findItem(R.id.message_context_change_priority).setVisible(allowChangePriority);
		// delete message
		menu.findItem(R.id.message_context_delete_current).setVisible(!hasSelection);
	}

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Draft and outbox messages open in MessageEdit.startReply; all other tabs open through
        // Main.openMessage.
        if (tab.isDraft() || tab.isOutbox()) {
            MessageEdit.startReply(this.getActivity(), id);
        } else {
            ((Main) getActivity()).openMessage(id);
        }
    }

    @Override
    public final void setStarred(long id, boolean starred) {
        // The adapters built in onActivityCreated get this fragment as their
        // MessageSelectionListener, so star changes for a row arrive here.
        final List toUpdate = Collections.singletonList(id);
        new Thread(new StarUpdateTask(this, toUpdate, starred)).start();
    }
}
