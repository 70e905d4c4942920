/*
 * Checks that the directory tree is absent before DirectoryUtils.init, and that init creates the
 * root as msdk under the app's files directory.
 */
package com.mbridge.msdk.foundation.same.directory;

import static org.junit.Assert.*;

import com.mbridge.msdk.foundation.tools.DirectoryUtils;
import com.zenletia.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class DirectoryManagerTest extends AppTest {
    @Test
    public void initCreatesTheTreeAndLooksUpFoldersByType() {
        // Relies on AppTest having cleared DirectoryManager, so no root exists yet.
        assertNull(DirectoryManager.getDirectory(DirectoryType.ROOT));
        DirectoryUtils.init(RuntimeEnvironment.getApplication());
        File root = DirectoryManager.getDirectory(DirectoryType.ROOT);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "msdk"), root);
        assertTrue(root.isDirectory());
        assertEquals(root.getAbsolutePath(), DirectoryManager.getDirectoryPath(DirectoryType.ROOT));
    }
}
