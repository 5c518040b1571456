package com.quadevan.met.imap;

final class FolderInfo {

    final ImapStore store;

    String name;

    ResponseList flags;

    String path;

    /**
     * Stores the first string argument as name and the second as path.
     */
    public FolderInfo(ImapStore store, String path, ResponseList flags,
               String name) {
        this.store = store;
        this.name = path;
        this.flags = flags;
        this.path = name;
    }
}
