package com.mbridge.msdk.foundation.same.directory;

/**
 * Folder types that DirectoryManager looks up.
 */
public enum DirectoryType {
    /**
     * The only type; DirectoryUtils gives it to the root folder.
     */
    ROOT
}
