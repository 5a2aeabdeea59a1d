/*
 * Uses up the name choices of StreamUtil's two unique-name helpers in a temporary folder and
 * expects an IOException once every allowed attempt is taken. createUniqueDir gets a base whose
 * parent does not exist yet, and returns the base, then result.1, then result.2.
 * generateUniqueFileName returns numbered names under the given prefix, and the test creates each
 * file itself to mark the name as taken.
 */
package org.dordetix.jbb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Output directories and run data files never overwrite earlier ones, and give up after the
 * given number of attempts.
 */
public class StreamUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createUniqueDirTakesTheNextFreeSuffix() throws IOException {
        Path base = folder.getRoot().toPath().resolve("parent").resolve("result");
        // The first call returns base itself, with the missing parent directory created along with
        // it.
        assertEquals(base, StreamUtil.createUniqueDir(base, 3));
        assertEquals(base.resolveSibling("result.1"), StreamUtil.createUniqueDir(base, 3));
        assertEquals(base.resolveSibling("result.2"), StreamUtil.createUniqueDir(base, 3));
        assertTrue(Files.isDirectory(base.resolveSibling("result.2")));
        try {
            // A limit of 3 covers base, result.1 and result.2, so a fourth call finds no free
            // name.
            StreamUtil.createUniqueDir(base, 3);
            fail();
        } catch (IOException e) {
            // all three names taken
        }
    }

    @Test
    public void generateUniqueFileNameSkipsExistingFiles() throws IOException {
        String dir = folder.getRoot().getPath();
        Path first = StreamUtil.generateUniqueFileName(dir, "run", 2);
        // The name is zero-padded to five digits and ends in .data.gz. The call only picks the
        // name, so the test creates the file itself.
        assertEquals("run-00001.data.gz", first.getFileName().toString());
        Files.createFile(first);
        Path second = StreamUtil.generateUniqueFileName(dir, "run", 2);
        assertEquals("run-00002.data.gz", second.getFileName().toString());
        Files.createFile(second);
        try {
            // With a limit of 2 and both 00001 and 00002 already existing, no name is left.
            StreamUtil.generateUniqueFileName(dir, "run", 2);
            fail();
        } catch (IOException e) {
            // both numbers taken
        }
    }
}
