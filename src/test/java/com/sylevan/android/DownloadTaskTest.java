/*
 * Exercises DownloadTask on its own: a local zip is fetched into downloads/file.zip, either by its
 * file URI or over HTTP with no length. Each outcome is read from the last Unity message. On
 * success the target must match the source byte for byte; on failure no target file may be left.
 */
package com.sylevan.android;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File source;
    private File target;

    @Before
    public void setUp() throws Exception {
        source = UnityHost.zip(tmp.newFile("source.zip"), "a.txt", "first");
        target = new File(tmp.getRoot(), "downloads/file.zip");
        UnityHost.registerFreeSpace(tmp.getRoot());
    }

    /**
     * execute().get() blocks until the task has run, so the last message is its final report.
     * Messages pile up within a test, so the messages from earlier calls stay in the list.
     */
    private String download(int crc, int sequenceNumber) throws Exception {
        new DownloadTask(source.toURI().toString(), target.getPath(), crc, sequenceNumber).execute().get();
        List<String> messages = UnityHost.messages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void downloadsAndChecksFileAndKeepsIt() throws Exception {
        assertEquals("PlatformPatcher.CallbackFinished(7)", download(UnityHost.crc(source), 7));

        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        assertTrue(UnityHost.messages().contains("PlatformPatcher.CallbackProgress(7:1.0)"));
    }

    @Test
    public void crcOfMinusOneSkipsTheCheck() throws Exception {
        assertEquals("PlatformPatcher.CallbackFinished(8)", download(-1, 8));
    }

    @Test
    public void unknownContentLengthSendsNoNegativeProgress() throws Exception {
        new DownloadTask(UnityHost.serveWithoutLength(source), target.getPath(), UnityHost.crc(source), 6).execute().get();

        List<String> messages = UnityHost.messages();
        assertFalse(messages.toString(), messages.toString().contains("CallbackProgress(6:-"));
        assertEquals("PlatformPatcher.CallbackFinished(6)", messages.get(messages.size() - 1));
    }

    @Test
    public void failuresReportTheirCodeAndLeaveNoFile() throws Exception {
        // %s takes the error code; the rest fixes the sequence number and the target path that
        // every error message must carry.
        String prefix = "PlatformPatcher.CallbackError(9:%s:" + target.getPath() + ":";

        String mismatch = download(UnityHost.crc(source) + 1, 9);
        assertTrue(mismatch, mismatch.startsWith(String.format(prefix, 11) + "Mismatch!"));
        assertFalse(target.exists());

        // Three failures run in turn: a wrong CRC gives 11, a deleted source gives 13, and zero
        // free space gives 14 with a "Required " message. After each one the target must be gone.
        source.delete();
        String missing = download(-1, 9);
        assertTrue(missing, missing.startsWith(String.format(prefix, 13)));
        assertFalse(target.exists());

        // Rewrites the deleted source so that the third failure comes from free space alone and
        // not from the missing file.
        source = UnityHost.zip(source, "a.txt", "first");
        // 0 bytes becomes 0 blocks of 4096, so StatFs reports no room at all.
        UnityHost.registerFreeSpace(tmp.getRoot(), 0);
        String full = download(-1, 9);
        assertTrue(full, full.startsWith(String.format(prefix, 14) + "Required "));
        assertFalse(target.exists());
        // A failed download must never also report CallbackFinished for the same sequence number.
        assertFalse(UnityHost.messages().contains("PlatformPatcher.CallbackFinished(9)"));
    }
}
