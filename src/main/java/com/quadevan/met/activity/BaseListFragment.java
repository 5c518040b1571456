/*
 * Gives a support Fragment the list handling that ListFragment has, but for an ExpandableListView.
 * It finds the list in the fragment's own view, wires the list's empty view and child clicks to
 * itself, and swaps the list and progress containers. The list is looked up lazily and dropped
 * when the view is destroyed, so a recreated view is searched again.
 */
package com.quadevan.met.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ListFragment's work for an expandable list. The view holds the list (android.R.id.list), its
 * empty view (android.R.id.empty) and the list and progress containers under ListFragment's ids.
 */
public class BaseListFragment extends Fragment implements ExpandableListView.OnChildClickListener
{
	/**
	 * These must equal the ids on the progress and list containers in the layout, because
	 * setListShown finds the containers by these values.
	 */
	public static final int PROGRESS_CONTAINER_ID = 16711682;
	public static final int LIST_CONTAINER_ID = 16711683;

	private ExpandableListView list;

	public final ExpandableListView getListView()
	{
		// Needs getView() to be non-null, so it works only after the view is created; the empty
		// view and the listener are set once per view.
		if (list == null)
		{
			list = (ExpandableListView) getView().findViewById(android.R.id.list);
			list.setEmptyView(getView().findViewById(android.R.id.empty));
			list.setOnChildClickListener(this);
		}
		return list;
	}

	public final void setListAdapter(ExpandableListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	/**
	 * Shows the list, or the progress while it loads, fading from one to the other when animate.
	 */
	public final void setListShown(boolean shown, boolean animate)
	{
		View progress = getView().findViewById(PROGRESS_CONTAINER_ID);
		View container = getView().findViewById(LIST_CONTAINER_ID);
		if (animate)
		{
			// The animations start before the visibility changes so the fade plays while the views
			// switch.
			progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), shown ? android.R.anim.fade_out : android.R.anim.fade_in));
			container.startAnimation(AnimationUtils.loadAnimation(getActivity(), shown ? android.R.anim.fade_in : android.R.anim.fade_out));
		}
		progress.setVisibility(shown ? View.GONE : View.VISIBLE);
		container.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// Returns false, leaving the click unhandled; subclasses override this to act on child
		// clicks.
		return false;
	}

	@Override
	public void onDestroyView()
	{
		// Cleared so that no list from the old view is kept after the view is destroyed.
		list = null;
		super.onDestroyView();
	}
}
