/*
 * Runnable that makes the pager adapter reread Main's tabs, so the counts and captions update, and
 * then updates the refresh item.
 */
package com.quadevan.met.activity;

/**
 * Redraws the tab list (captions and counts) and the refresh item after the lists changed.
 */
final class RefreshTabsTask implements Runnable
{
	final Main main;

	RefreshTabsTask(Main main)
	{
		this.main = main;
	}

	@Override
	public final void run()
	{
		main.tabAdapter.notifyDataSetChanged();
		main.updateRefreshIcon();
	}
}
