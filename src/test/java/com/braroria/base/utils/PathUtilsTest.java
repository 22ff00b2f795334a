/*
 * Writes twice to a file inside a folder the test has not created. It checks that the second write
 * fully replaced the first, took the new mode and left nothing else in the folder. It also checks
 * that the first line reads back trimmed.
 */
package com.braroria.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PathUtils' atomic write and first-line read. */
public class PathUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAtomicallyAndReadsFirstLine() throws Exception {
        File file = new File(folder.getRoot(), "new/app.conf");
        // Modes are given as octal strings, and 640 reads back as rw-r----- below.
        PathUtils.writeBytesAtomicallyToFile(" secret \r\nsecond\n".getBytes(), file.getPath(), "600");
        PathUtils.writeBytesAtomicallyToFile("  key \nsecond\n".getBytes(), file.getPath(), "640");
        // The second write replaced the first whole, with its mode, and left no temporary file.
        assertArrayEquals(new String[] {"app.conf"}, file.getParentFile().list());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        // The expected "key", from "  key ", shows that readFirstLine trims the spaces around the
        // first line.
        assertEquals("key", PathUtils.readFirstLine(file.getPath()));
    }
}
