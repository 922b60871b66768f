/*
 * Runs each plug-in entry point once on input given as system properties. It prints Unity's
 * messages and the results to standard output instead of asserting on them.
 */
package com.sylevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Plays Unity's part on given input, under Robolectric:
 * mvn -q test -Dtest=UnityHostExample -Dclip=TEXT -Durl=URL -Dto=PATH -Dcrc=CRC
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        String to = System.getProperty("to");
        // Without -Dcrc the CRC is -1, the same value the tests pass to download with no CRC
        // check.
        int crc = Integer.parseInt(System.getProperty("crc", "-1"));
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // getAbsoluteFile lets a bare name such as -Dto=bundle.zip still yield a parent folder;
        // getParentFile alone would return null for it.
        File folder = new File(to).getAbsoluteFile().getParentFile();
        folder.mkdirs();
        UnityHost.registerFreeSpace(folder);

        ChronoUtil plugin = ChronoUtil.Instance();
        plugin.SetCopyBufferString(System.getProperty("clip", ""));
        plugin.GetCopyBufferString();
        System.out.println("getCdnJson: " + plugin.getCdnJson());

        // The same file is fetched under sequence numbers 1 to 3. It goes first through
        // downloadAssetBundle, which removes the archive after unpacking, then through
        // DownloadTask and UnzipTask directly.
        plugin.downloadAssetBundle(url, to, crc, 1);
        UnityHost.awaitTasks();
        new DownloadTask(url, to, crc, 2).execute().get();
        new UnzipTask(to, 3).execute().get();

        plugin.finish();
        System.out.println("task moved to back: " + shadowOf(activity).isTaskMovedToBack());
    }
}
