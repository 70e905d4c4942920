package com.mbridge.msdk.foundation.same.directory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A folder in the tree. A root's name is its full path, a child's name is relative to its parent.
 */
public final class DirectoryNode {
    private final DirectoryNode parent;
    private final String name;
    private final DirectoryType type;
    private final ArrayList<DirectoryNode> children = new ArrayList<DirectoryNode>();

    /**
     * Adds the new node to its parent's children; parent is null for a root.
     */
    public DirectoryNode(DirectoryNode parent, String name, DirectoryType type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        if (parent != null) {
            // The child joins its parent's list inside the constructor, so it is in the tree
            // before the constructor returns.
            parent.children.add(this);
        }
    }

    public DirectoryNode getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public DirectoryType getType() {
        return type;
    }

    public Collection<DirectoryNode> getChildren() {
        // The live list, not a copy, so changes to it change the tree.
        return children;
    }
}
