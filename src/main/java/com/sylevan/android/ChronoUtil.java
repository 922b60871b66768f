/*
 * Bridges a Unity player to Android services through one shared instance that wraps the Unity
 * activity. Its methods read and write the clipboard, start asset downloads, send the app to the
 * background and load a raw JSON resource. Clipboard, download and background calls are posted to
 * the activity's UI thread and return at once, so clipboard text reaches Unity only later through
 * UnitySendMessage. getCdnJson instead runs on the caller's thread and returns an empty string on
 * any handled failure.
 */
package com.sylevan.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ChronoUtil {
    public ChronoUtil(final Activity currentActivity) {
        Log.i("JavaClass", "Constructor called with currentActivity = " + currentActivity);
        mActivity = currentActivity;
    }

    /**
     * Creates the instance from UnityPlayer.currentActivity on the first call and returns that
     * same object afterwards.
     */
    public static ChronoUtil Instance() {
        if (instance_ == null) {
            instance_ = new ChronoUtil(UnityPlayer.currentActivity);
        }
        return instance_;
    }

    /**
     * Returns nothing; the first clipboard item's text is sent to the Unity object MoblieClipBoard
     * via SetText, and an empty clipboard or a non-text item sends no message at all.
     */
    @SuppressLint("NewApi")
    public void GetCopyBufferString() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = mActivity.getApplicationContext();
                CharSequence pasteData = null;

                // Honeycomb and later use the ClipData-based manager, while older releases fall
                // back to the text-only android.text manager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip == null || clip.getItemCount() <= 0) return;
                    ClipData.Item item = clip.getItemAt(0);
                    pasteData = item.getText();
                    if (pasteData == null) return;
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    pasteData = clipboard.getText();
                    if (pasteData == null) return;
                }
                UnityPlayer.UnitySendMessage("MoblieClipBoard", "SetText", pasteData.toString());
            }
        });
    }

    @SuppressLint("NewApi")
    public void SetCopyBufferString(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = mActivity.getApplicationContext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Passing a null label gives a plain-text clip with only the content set.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            }
        });
    }

    /**
     * The task is created and executed from the UI thread; the call returns before any download
     * starts.
     */
    public void downloadAssetBundle(final String fromUrl, final String toPath, final int crc, final int sequenceNumber) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new DownloadUnzipTask(fromUrl, toPath, crc, sequenceNumber).execute();
            }
        });
    }

    /**
     * Moves the Unity Player activity to the background.
     */
    public void finish() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing true moves the whole task back without destroying the activity.
                mActivity.moveTaskToBack(true);
            }
        });
    }

    /**
     * Reads the launch_context raw resource and returns its contents as a string.
     */
    public String getCdnJson() {
        InputStream raw = null;
        Scanner scanner = null;
        String json;

        Resources resources = mActivity.getResources();
        // getIdentifier returns 0 when no resource matches, which makes openRawResource throw
        // NotFoundException and yields "".
        int resource = resources.getIdentifier("launch_context", "raw", mActivity.getPackageName());

        try {
            raw = resources.openRawResource(resource);
            scanner = new Scanner(raw, "utf-8");
            // The \A delimiter matches only the start of input, so next() returns the entire
            // stream as one token; an empty file throws NoSuchElementException instead.
            scanner.useDelimiter("\\A");
            json = scanner.next();
        } catch (Resources.NotFoundException nfex) {
            Log.e("ChronoBlade", "Mobile CDN is missing!", nfex);
            return "";
        } catch (IllegalArgumentException iaex) {
            Log.e("ChronoBlade", "UTF-8 is unsupported!", iaex);
            return "";
        } catch (NoSuchElementException nsea) {
            Log.e("ChronoBlade", "File is corrupt or has an unexpected encoding", nsea);
            return "";
        } finally {
            // Closing the Scanner also closes the stream it wraps, so raw is closed directly only
            // when the Scanner was never created.
            if (scanner != null) {
                scanner.close();
            } else if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ioe) {
                    Log.e("ChronoBlade", "Exception while disposing raw resource stream", ioe);
                }
            }
        }
        return json;
    }

    static ChronoUtil instance_;
    private Activity mActivity;

}
