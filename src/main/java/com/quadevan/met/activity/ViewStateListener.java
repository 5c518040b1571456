package com.quadevan.met.activity;

/**
 * The screen around a MessageViewFragment: told whether the message is one the user sent (busy),
 * which category its sender has, and when the message is gone and the list should reload.
 */
public interface ViewStateListener
{
	void onBusyChanged(boolean busy);

	void onTabSelected(int category);

	void onReload();
}
