/*
 * Builds a one-root directory tree under the app's private files directory and has
 * DirectoryManager create the folders on disk.
 */
package com.mbridge.msdk.foundation.tools;

import android.content.Context;

import com.mbridge.msdk.foundation.same.directory.DirectoryManager;
import com.mbridge.msdk.foundation.same.directory.DirectoryNode;
import com.mbridge.msdk.foundation.same.directory.DirectoryRoot;
import com.mbridge.msdk.foundation.same.directory.DirectoryType;

import java.io.File;

public final class DirectoryUtils {
    /**
     * Creates the directory tree under the app's files dir: one root folder, "msdk".
     */
    public static void init(Context context) {
        // The context must be non-null, and the root path is absolute, such as the files directory
        // followed by "/msdk".
        String path = new File(context.getFilesDir(), "msdk").getAbsolutePath();
        // A root node has no parent and carries the full path as its name, which children are
        // resolved against.
        DirectoryManager.init(new DirectoryRoot(new DirectoryNode(null, path, DirectoryType.ROOT)));
        DirectoryManager.getInstance().createAllDirectories();
    }
}
