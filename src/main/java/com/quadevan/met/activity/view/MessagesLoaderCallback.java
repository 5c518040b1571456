/*
 * Hook that a loader helper calls each time its status text changes.
 */
package com.quadevan.met.activity.view;

public interface MessagesLoaderCallback {
	public abstract void onDataChanged();
}
