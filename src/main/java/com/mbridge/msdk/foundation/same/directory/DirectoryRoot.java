package com.mbridge.msdk.foundation.same.directory;

/**
 * Holds the root of a directory tree for DirectoryManager.init.
 */
public final class DirectoryRoot {
    private final DirectoryNode root;

    /**
     * Wraps one node; the rest of the tree is reached through getChildren.
     */
    public DirectoryRoot(DirectoryNode root) {
        this.root = root;
    }

    public DirectoryNode getRoot() {
        return root;
    }
}
