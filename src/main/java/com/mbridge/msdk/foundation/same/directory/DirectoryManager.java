/*
 * A process-wide registry of directories, built from a DirectoryRoot tree. init must run first to
 * create the single instance. createAllDirectories walks the tree depth first and creates each
 * node's directory on disk. It records a type-to-File entry before descending, so each child finds
 * its parent's absolute path through getDirectory. Static lookups scan that list by type and
 * return null when nothing matches.
 */
package com.mbridge.msdk.foundation.same.directory;

import android.util.Log;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.tools.DirectoryUtils;
import com.mbridge.msdk.foundation.tools.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 目录控制类
 */
public final class DirectoryManager {
    /**
     * Set once by init; later init calls with another root are ignored.
     */
    private static DirectoryManager instance;
    private DirectoryRoot directoryRoot;
    /**
     * Filled in tree order; a lookup returns the first entry with a matching type.
     */
    private ArrayList<DirectoryEntry> entries;

    private static final class DirectoryEntry {
        public DirectoryType type;
        public File dir;

        public DirectoryEntry(DirectoryType type, File dir) {
            this.type = type;
            this.dir = dir;
        }
    }

    private DirectoryManager(DirectoryRoot directoryRoot) {
        this.directoryRoot = directoryRoot;
        entries = new ArrayList<DirectoryEntry>();
    }

    /**
     * 必须调用
     */
    public synchronized static void init(DirectoryRoot directoryRoot) {
        if (instance == null) {
            instance = new DirectoryManager(directoryRoot);
        }
    }

    public synchronized static DirectoryManager getInstance() {
        // Only triggers DirectoryUtils.init when no instance exists yet and a context is
        // available; the null check below runs afterwards either way.
        if (instance == null && SdkController.getInstance().getContext() != null) {
            DirectoryUtils.init(SdkController.getInstance().getContext());
        }
        if( instance == null) {
            Log.e("MBridgeDirManager", "mDirectoryManager == null");
        }

        return instance;
    }

    public static File getDirectory(DirectoryType type) {
        try {
            // Any of these failing yields null, the same result as an unknown type.
            if(getInstance() != null && getInstance().entries != null && getInstance().entries.size() > 0) {
                for (DirectoryEntry item : getInstance().entries) {
                    if (item.type.equals(type)) {
                        return item.dir;
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.error("MBridgeDirManager", e.getMessage(), e);
        }

        return null;
    }

    public static String getDirectoryPath(DirectoryType type) {
        File file = getDirectory(type);
        return file != null ? file.getAbsolutePath() : null;
    }


    /**
     * 创建目录
     */
    public boolean createAllDirectories() {
        // Stops at the first failure; directories already made and entries already recorded are
        // kept.
        return createDirectoryTree(directoryRoot.getRoot());
    }

    // 创建目录树
    private boolean createDirectoryTree(DirectoryNode node) {
        String path = null;
        DirectoryNode parent = node.getParent();
        // The root node's name is used as its complete path.
        if (parent == null) {
            // 根目录管理
            path = node.getName();
        } else {
            // 子目录管理
            File parentDir = DirectoryManager.getDirectory(parent.getType());
            if (parentDir == null) {
                return false;
            }

            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(parentDir.getAbsolutePath())
                    .append(File.separator)
                    .append(node.getName());

            path = pathBuilder.toString();
        }

        File file = new File(path);
        // An existing directory counts as success; mkdirs also creates missing intermediate
        // directories.
        if (!file.exists() && !file.mkdirs()) {
            return false;
        }

        // Recorded before recursing, so the children's parent lookups can find it.
        entries.add(new DirectoryEntry(node.getType(), file));

        // 递归创建获取子目录信息
        Collection<DirectoryNode> list = node.getChildren();
        if (list != null) {
            for (DirectoryNode item : list) {
                // A failing child ends the walk, and later siblings are not created.
                if (!createDirectoryTree(item)) {
                    return false;
                }
            }
        }
        return true;
    }

}
