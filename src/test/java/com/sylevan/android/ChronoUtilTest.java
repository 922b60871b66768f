/*
 * Checks the plug-in entry points that Unity calls on ChronoUtil, under Robolectric: clipboard
 * copy and paste, the bundled JSON, moving the task to the back, and a combined download and
 * unpack of a zip. Results are read back from the device shadows or from UnityHost.messages(),
 * which lists each UnitySendMessage call as "object.method(message)". setUp prepares a fresh
 * activity, the clipboard and the reported free space before every test. The download tests wait
 * on UnityHost.awaitTasks() because that work runs in an AsyncTask.
 */
package com.sylevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChronoUtilTest {
    /**
     * Each test gets its own empty folder, deleted afterwards, so archives and unpacked files
     * cannot leak from one test into another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private ClipboardManager clipboard;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity must be set as UnityPlayer.currentActivity before ChronoUtil.Instance() is
        // first called in a test, and instance_ is cleared so that this test does not get an
        // object kept from an earlier one.
        UnityPlayer.currentActivity = activity;
        ChronoUtil.instance_ = null;
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Registers the folder's real usable space with StatFs, so the free-space checks made
        // during a download see room to write.
        UnityHost.registerFreeSpace(tmp.getRoot());
    }

    @Test
    public void copiesTextToClipboard() {
        ChronoUtil.Instance().SetCopyBufferString("copied");

        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pastesClipboardTextToUnity() {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "pasted"));

        ChronoUtil.Instance().GetCopyBufferString();

        assertEquals("[MoblieClipBoard.SetText(pasted)]", UnityHost.messages().toString());
    }

    @Test
    public void clipboardWithoutTextSendsNothing() {
        // Covers two cases in one test: an empty clipboard, then a clip that holds only an intent
        // and no text; neither may send a Unity message.
        ChronoUtil.Instance().GetCopyBufferString();
        clipboard.setPrimaryClip(ClipData.newIntent(null, new Intent()));
        ChronoUtil.Instance().GetCopyBufferString();

        assertTrue(UnityHost.messages().isEmpty());
    }

    @Test
    public void readsCdnJsonFromRawResource() throws Exception {
        // The file is read straight from the source tree, relative to the directory the test runs
        // in, so the comparison is against the exact text in the raw resource.
        String shipped = UnityHost.read(new File("src/main/res/raw/launch_context.json"));

        assertEquals(shipped, ChronoUtil.Instance().getCdnJson());
    }

    @Test
    public void finishMovesTaskToBack() {
        ChronoUtil.Instance().finish();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void downloadAssetBundleUnpacksNextToArchiveAndRemovesIt() throws Exception {
        File source = UnityHost.zip(tmp.newFile("source.zip"), "a.txt", "first", "dir/b.txt", "second");
        // The test does not create the bundles folder, so the download has to make it before it
        // writes the archive.
        File archive = new File(tmp.getRoot(), "bundles/bundle.zip");

        ChronoUtil.Instance().downloadAssetBundle(source.toURI().toString(), archive.getPath(),
                UnityHost.crc(source), 5);
        // downloadAssetBundle returns before its work is done; this blocks until the serial
        // AsyncTask executor has run everything queued ahead of the marker.
        UnityHost.awaitTasks();

        assertEquals("first", UnityHost.read(new File(archive.getParentFile(), "a.txt")));
        assertEquals("second", UnityHost.read(new File(archive.getParentFile(), "dir/b.txt")));
        assertFalse(archive.exists());
        List<String> messages = UnityHost.messages();
        // Progress is reported as "sequence:fraction". 0.9 must appear somewhere, and 1.0 followed
        // by CallbackFinished must be the last two messages, so nothing is sent after finishing.
        assertTrue(messages.toString(), messages.contains("PlatformPatcher.CallbackProgress(5:0.9)"));
        assertEquals("PlatformPatcher.CallbackProgress(5:1.0)", messages.get(messages.size() - 2));
        assertEquals("PlatformPatcher.CallbackFinished(5)", messages.get(messages.size() - 1));
    }

    @Test
    public void downloadAssetBundleWithoutContentLengthSendsNoNegativeProgress() throws Exception {
        File source = UnityHost.zip(tmp.newFile("source.zip"), "a.txt", "first");
        File archive = new File(tmp.getRoot(), "bundles/bundle.zip");

        // The server sends no Content-Length, so the total size is unknown. The test only requires
        // that no fraction below zero is sent and that the download still finishes.
        ChronoUtil.Instance().downloadAssetBundle(UnityHost.serveWithoutLength(source), archive.getPath(),
                UnityHost.crc(source), 4);
        UnityHost.awaitTasks();

        List<String> messages = UnityHost.messages();
        assertFalse(messages.toString(), messages.toString().contains("CallbackProgress(4:-"));
        assertEquals("PlatformPatcher.CallbackFinished(4)", messages.get(messages.size() - 1));
    }

    @Test
    public void downloadAssetBundleWithWrongCrcReportsErrorAndRemovesArchive() throws Exception {
        File source = UnityHost.zip(tmp.newFile("source.zip"), "a.txt", "first");
        File archive = new File(tmp.getRoot(), "bundles/bundle.zip");

        // Adding 1 to the true CRC guarantees a mismatch. The last message must carry code 11 and
        // "Mismatch!", and neither the archive nor any unpacked entry may remain.
        ChronoUtil.Instance().downloadAssetBundle(source.toURI().toString(), archive.getPath(),
                UnityHost.crc(source) + 1, 6);
        UnityHost.awaitTasks();

        List<String> messages = UnityHost.messages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("PlatformPatcher.CallbackError(6:11:" + archive.getPath() + ":Mismatch!"));
        assertFalse(archive.exists());
        assertFalse(new File(archive.getParentFile(), "a.txt").exists());
    }
}
