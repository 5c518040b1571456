/*
 * Pager adapter for Main's tabs. The count and the captions come from main.getTabs() on every
 * call, and each position gets its own list fragment, with the grouping one at BY_CONTACT_TAB.
 */
package com.quadevan.met.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quadevan.met.activity.view.MessageListFragment;
import com.quadevan.met.activity.view.MessageListFragment2;
import com.quadevan.met.activity.view.MessagesLoaderHelper;

/**
 * One page per tab of the main screen: the by-contact tab (position 5 in the order Main builds)
 * groups by contact, every other tab is a plain list.
 */
final class TabPagerAdapter extends FragmentPagerAdapter
{
	private static final int BY_CONTACT_TAB = 5;

	final Main main;

	TabPagerAdapter(Main main, FragmentManager manager)
	{
		super(manager);
		this.main = main;
	}

	@Override
	public Fragment getItem(int position)
	{
		return position == BY_CONTACT_TAB ? MessageListFragment.newInstance(position) : MessageListFragment2.newInstance(position);
	}

	@Override
	public int getCount()
	{
		// Read live from Main, so notifyDataSetChanged picks up tabs that were added or removed.
		return main.getTabs().size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Each tab must be a MessagesLoaderHelper, and its caption becomes the page title.
		return ((MessagesLoaderHelper) main.getTabs().get(position)).caption;
	}
}
