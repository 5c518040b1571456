/*
 * Runnable that has Main redraw its refresh item by calling updateRefreshIcon.
 */
package com.quadevan.met.activity;

/**
 * Puts the refresh item back once no account syncs any more.
 */
final class ClearProgressTask implements Runnable
{
	final Main main;

	ClearProgressTask(Main main)
	{
		this.main = main;
	}

	@Override
	public final void run()
	{
		main.updateRefreshIcon();
	}
}
