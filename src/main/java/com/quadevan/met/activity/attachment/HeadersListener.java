/*
 * Callback that receives a FolderList, or the error that stopped it from loading.
 */
package com.quadevan.met.activity.attachment;

import com.quadevan.transport.store.FolderList;

/**
 * Receives the server's folders, or the error that kept them from loading.
 */
public interface HeadersListener extends TaskListener {
    void onFoldersLoaded(FolderList folders, Exception error);
}
