/*
 * Exercises FileHandler's file and folder helpers on a temporary folder. Each test builds files
 * with the local write helper, which returns the path so it can feed FileHandler directly, and
 * reads results back as UTF-8. The checks cover copying into missing folders, backup and revert,
 * failure reporting, recursive copy and delete, truncating writes, reading with or without line
 * breaks, and folder creation rules.
 */
package com.alsara.tomcat.core.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyCreatesTheFolderAndBackupReverts() throws Exception {
		String source = write(tmp.newFile("a.xml"), "old");
		// Neither new nor new/dir exists yet, so copyFile must create the parent folders.
		String dest = tmp.getRoot() + "/new/dir/a.xml";
		FileHandler.copyFile(source, dest);
		assertEquals("old", read(dest));

		// Backup, overwrite, revert: the file must hold the backed-up "old" again afterwards.
		FileHandler.backupFile(source);
		write(new File(source), "new");
		FileHandler.revertFile(source);
		assertEquals("old", read(source));
	}

	@Test
	public void copyReportsAFullDisk() throws Exception {
		// On Linux, writes to /dev/full fail with a no-space error; where the device is absent,
		// the test is skipped.
		assumeTrue(new File("/dev/full").exists());
		try {
			FileHandler.copyFile(write(tmp.newFile("e.txt"), "data"), "/dev/full");
			fail("the failed copy was not reported");
		} catch (IOException expected) {
		}
	}

	@Test
	public void copiesAndDeletesATree() throws Exception {
		// newFolder("source", "sub") makes source/sub and returns sub, so its parent is the tree
		// to copy, with a.txt at the top and b.txt one level down.
		File source = tmp.newFolder("source", "sub");
		write(new File(source, "b.txt"), "b");
		write(new File(source.getParentFile(), "a.txt"), "a");
		String dest = tmp.getRoot() + "/dest";
		FileHandler.copyDict(source.getParent(), dest);
		assertEquals("a", read(dest + "/a.txt"));
		assertEquals("b", read(dest + "/sub/b.txt"));

		FileHandler.delDict(dest);
		assertFalse(new File(dest).exists());
	}

	@Test
	public void writeLeavesOnlyTheNewContent() throws Exception {
		File file = tmp.newFile("c.txt");
		write(file, "a longer old content");
		// The new content is 3 UTF-8 bytes against 20 old ones, so any leftover tail or wrong
		// encoding would show in the byte comparison.
		FileHandler.writeContentToFile(file.getPath(), "né");
		assertArrayEquals("né".getBytes(UTF_8), Files.readAllBytes(file.toPath()));

		// A bare name has no parent folder, which checks that writing works without one; the file
		// lands in the working directory and is removed in finally.
		File bare = new File("FileHandlerTest.tmp");
		try {
			FileHandler.writeContentToFile(bare.getPath(), "bare");
			assertEquals("bare", read(bare.getPath()));
		} finally {
			bare.delete();
		}
	}

	@Test
	public void readDropsBlankLines() throws Exception {
		File file = tmp.newFile("d.txt");
		write(file, "one\n\ntwo\n");
		// Blank lines are dropped; true ends each kept line with CRLF, and false joins them with
		// nothing between.
		assertEquals("one\r\ntwo\r\n", FileHandler.readFileToString(file, true));
		assertEquals("onetwo", FileHandler.readFileToString(file, false));
	}

	@Test
	public void pathChecks() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		FileHandler.checkPath(missing.getPath());
		assertTrue(missing.isDirectory());
		try {
			// checkPath makes only the last folder, so a missing parent must make it throw.
			FileHandler.checkPath(tmp.getRoot() + "/no/parent");
			fail("created below a missing parent");
		} catch (Exception expected) {
		}
		try {
			// missing was created above, so makeDict must refuse a folder that already exists.
			FileHandler.makeDict(missing.getPath());
			fail("made an existing folder");
		} catch (Exception expected) {
		}
	}

	private static String write(File file, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes(UTF_8));
		return file.getPath();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
	}
}
