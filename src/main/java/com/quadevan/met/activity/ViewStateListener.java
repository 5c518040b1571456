/*
 * Callbacks from the message viewer to the screen that hosts it; MessageView implements them for
 * the standalone screen.
 */
package com.quadevan.met.activity;

/**
 * The screen around a MessageViewFragment: told whether the message is one the user sent,
 * which category its sender has, and when the message is gone and the list should reload.
 */
public interface ViewStateListener
{
	void onSentChanged(boolean sent);

	void onCategoryChanged(int category);

	void onReload();
}
