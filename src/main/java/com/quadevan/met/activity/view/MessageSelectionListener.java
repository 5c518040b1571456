package com.quadevan.met.activity.view;

/**
 * Implemented by the list fragment. Adapters call it from click handling and after new data, when
 * the selection may shrink.
 */
public interface MessageSelectionListener {

    /**
     * Changes message star state
     * @param id Message ID
     * @param starred If <code>true</code> - star will be added, <code>false</code> otherwise
     */
	void setStarred(long id, boolean starred);

    /**
     * This method will be called when the selection of message items changes
     * @param allSelected if <code>false</code> - not all items are selected
     * @param count number of selected items
     */
    void onSelectionChanged(boolean allSelected, int count);
}
