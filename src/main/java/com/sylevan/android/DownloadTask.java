package com.sylevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Downloads a file and then verifies its CRC, all off the UI thread. It reports to Unity through
 * the error, progress and finished callbacks, each keyed by the sequence number.
 */
public class DownloadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Timeout duration for connecting and reading.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Number of bytes to buffer.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Error code for when an unexpected error occurs while processing the download file.
     */
    private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "13";

    /**
     * Error code for when an unexpected error occurs while processing for crc
     */
    private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "11";


    /**
     * Error code for when there is not enough disk space
     */
    private static final String INSUFFICIENT_DISK_SPACE = "14";

    /**
     * Url to download a file from
     */
    private final String mFromUrl;

    /**
     * Path to download to
     */
    private final String mToPath;


    /**
     * The crc for the file being downloaded
     */
    private final int mCrc;

    /**
     * The sequenceNumber allows us to tie our asynchronous downloads back together on the Unity side
     */
    private final int mSequenceNumber;


    public DownloadTask(String fromUrl, String toPath, int crc, int sequenceNumber) {
        mFromUrl = fromUrl;
        mToPath = toPath;
        mCrc = crc;
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Checks if this device has available space to write this file
     * @param pathToCheck the directory the file will be created in
     * @param contentLength the number of bytes required
     * @return true if there is available space for this file
     */
    private boolean checkAvailableSpace(String pathToCheck, long contentLength)
    {
        long availableBytes = getAvailableBytes(pathToCheck);

        // The comparison is strict, so an exact fit counts as too little space. An unknown length
        // (-1) passes whenever any free-space count is returned.
        if(availableBytes > contentLength)
        {
            return true;
        }

        // Need to delete the temporary file if we are notifying an error to unity
        sendError(INSUFFICIENT_DISK_SPACE, String.format("Required %d but have %d", contentLength, availableBytes));
        return false;
    }

    private boolean checkCrc()
    {
        // Skip crc check if no crc sent with this request
        if (mCrc == -1)
        {
            return true;
        }

        boolean success = true;
        FileInputStream file = null;
        CRC32 localCrc = new CRC32();

        try{
            file = new FileInputStream(mToPath);
            byte[] buf = new byte[BUFFER_SIZE];

            int bytesRead = 0;
            while ((bytesRead = file.read(buf, 0, BUFFER_SIZE)) != -1)
            {
                localCrc.update(buf, 0, bytesRead);
            }
        }
        catch (IOException ex)
        {
            Log.e("DownloadTask", "Exception during checkCrc()", ex);
            sendError(FAILED_TO_CHECK_CRC_OF_ASSET, ex.toString());
            success = false;
        }finally {
            safeClose(file);
        }

        // CRC32 yields an unsigned 32-bit value in a long. The int cast keeps its bit pattern so
        // it can be compared with the signed int from Unity, so 0xFFFFFFFF becomes -1.
        int crcValue = (int)(localCrc.getValue());

        // After a read failure a second, mismatch error is also sent. Each error deletes the file
        // again.
        if(!success || mCrc != crcValue)
        {
            sendError(FAILED_TO_CHECK_CRC_OF_ASSET, String.format(Locale.US, "Mismatch! %d vs %d", mCrc, crcValue));
            success = false;
        }

        return success;
    }

    private void deleteTemporaryFile() {
        // Need to delete the temp file from a previous canceled download if it exists
        File file = new File(mToPath);
        if (file.exists()) {
            file.delete();
        }
    }
    /**
     * Performs the download from the Url to the destination path.
     * @return True if successful.
     */
    private boolean downloadFile() {
        File downloadedFile = null;
        URLConnection connection = null;
        FileOutputStream out = null;
        BufferedInputStream in = null;
        boolean success = true;

        // Every attempt starts with no file at the destination, so no leftover bytes get appended
        // or checked.
        deleteTemporaryFile();

        try {
            // Create the destination directory if it does not already exist
            downloadedFile = new File(mToPath);
            // A path with no parent makes getParentFile() null. The resulting exception is caught
            // below and reported as a download error.
            downloadedFile.getParentFile().mkdirs();

            connection = new URL(mFromUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            int contentLength = connection.getContentLength();
            // This return still runs the finally block. The space error has already been sent and
            // the file deleted.
            if (!checkAvailableSpace(downloadedFile.getParent(), contentLength)) return false;

            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(downloadedFile);

            byte[] buf = new byte[BUFFER_SIZE];
            int totalBytesRead = 0;
            int bytesRead = 0;
            while ((bytesRead = in.read(buf, 0, BUFFER_SIZE)) != -1) {
                out.write(buf, 0, bytesRead);
                totalBytesRead += bytesRead;
                // Progress is a fraction of the reported length, so 2048 of 8192 bytes gives 0.25.
                // An unknown length of -1 sends no progress.
                if (contentLength > 0) sendProgress(totalBytesRead / (float)contentLength);
            }
        } catch (Exception ex) {
            sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, ex.toString());
            success = false;
        } finally {
            // The non-short-circuit & makes sure both streams are closed even if the first close
            // fails.
            if (!(safeClose(out) & safeClose(in))){
                sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
                success = false;
            }
        }

        return success;
    }

    /**
     * Gets the number of available bytes in the file system referenced by the path.
     */
    @SuppressLint("NewApi")
    private static long getAvailableBytes(String path) {
        StatFs stat = new StatFs(path);
        long availableBytes = 0;

        // Determine if the available blocks / block size properties are deprecated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            availableBytes = stat.getAvailableBytes();
        } else {
            // Casting before multiplying avoids int overflow. For example, 1,000,000 blocks of
            // 4096 bytes is larger than the int range.
            availableBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        }

        return availableBytes;
    }

    private static boolean safeClose(Closeable cls) {
        if (cls == null) {
            return true;
        }

        try {
            cls.close();
            return true;
        } catch (Exception ex) {
            Log.e("DownloadTask", "Exception while closing " + cls.getClass().getSimpleName(), ex);
            return false;
        }
    }

    /**
     * Notifies the callback handler class in Unity that a download error has occurred.
     */
    private void sendError(String number, String error) {
        // The message format is "sequence:code:path:error". The error text may itself contain
        // colons, so only the first three fields split cleanly. Every error also deletes the
        // destination file.
        UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError", String.format("%s:%s:%s:%s", String.valueOf(mSequenceNumber), number, mToPath, error));
        deleteTemporaryFile();
    }

    /**
     * Notifies the callback handler class in Unity that a download has progressed.
     */
    private void sendProgress(float progress) {
        UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", String.format("%s:%s", String.valueOf(mSequenceNumber), String.valueOf(progress)));
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Short-circuit evaluation runs the CRC check only after a successful download. Either
        // failure has already been reported, so nothing more is sent here.
        if(downloadFile() && checkCrc())
        {
            // Notify Unity that the download has completed
            UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinished", String.valueOf(mSequenceNumber));
        }

        return null;
    }
}
