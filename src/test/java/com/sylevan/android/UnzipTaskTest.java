/*
 * Exercises UnzipTask on an archive kept in a bundles folder. The entries are unpacked beside the
 * archive, and progress and the finishing call go to Unity. The archive is deleted whether
 * unpacking succeeds or fails.
 */
package com.sylevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnzipTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private File archive;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("bundles");
        archive = new File(folder, "bundle.zip");
        UnityHost.registerFreeSpace(tmp.getRoot());
    }

    /**
     * Runs the task to completion, then returns the last Unity message, which is the task's final
     * report.
     */
    private String unzip(int sequenceNumber) throws Exception {
        new UnzipTask(archive.getPath(), sequenceNumber).execute().get();
        List<String> messages = UnityHost.messages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void unpacksArchiveNextToItAndRemovesIt() throws Exception {
        UnityHost.zip(archive, "a.txt", "first", "dir/b.txt", "second");

        assertEquals("PlatformPatcher.CallbackFinishedExtraction(3)", unzip(3));

        assertEquals("first", UnityHost.read(new File(folder, "a.txt")));
        assertEquals("second", UnityHost.read(new File(folder, "dir/b.txt")));
        assertFalse(archive.exists());
        // With two entries the expected progress is 1/2 = 0.5 after the first and 2/2 = 1.0 after
        // the second, then CallbackFinishedExtraction. No other message may appear.
        assertEquals("[PlatformPatcher.CallbackProgress(3:0.5), PlatformPatcher.CallbackProgress(3:1.0), "
                + "PlatformPatcher.CallbackFinishedExtraction(3)]", UnityHost.messages().toString());
    }

    @Test
    public void failuresReportTheirCodeAndRemoveArchive() throws Exception {
        String prefix = "PlatformPatcher.CallbackError(4:%s:" + archive.getPath() + ":";

        // An entry named ../outside.txt would land in the temporary root, above the bundles
        // folder. The task must refuse it with code 12 and write nothing there.
        UnityHost.zip(archive, "../outside.txt", "escaped");
        String outside = unzip(4);
        assertTrue(outside, outside.startsWith(String.format(prefix, 12)));
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        assertFalse(archive.exists());

        UnityHost.zip(archive, "a.txt", "first");
        // Zero free space must fail with code 14 and a "Required " message, leave no unpacked
        // entry, and never send CallbackFinishedExtraction.
        UnityHost.registerFreeSpace(tmp.getRoot(), 0);
        String full = unzip(4);
        assertTrue(full, full.startsWith(String.format(prefix, 14) + "Required "));
        assertFalse(new File(folder, "a.txt").exists());
        assertFalse(archive.exists());
        assertFalse(UnityHost.messages().contains("PlatformPatcher.CallbackFinishedExtraction(4)"));
    }
}
