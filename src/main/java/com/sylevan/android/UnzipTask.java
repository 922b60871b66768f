/*
 * Extracts a zip archive that is already at mToPath into the archive's parent directory, and
 * reports progress, errors and completion to Unity's "PlatformPatcher" object under
 * mSequenceNumber. doInBackground calls unzipFile, sends CallbackFinishedExtraction only if it
 * returns true, and then deletes the archive whatever the outcome. unzipFile walks the entries in
 * order. For each file entry it checks that the target stays inside the directory and that free
 * space exceeds the entry's size, then copies it. The first failure reports an error, which also
 * deletes the archive, and stops the walk.
 */
package com.sylevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends AsyncTask<Void, Void, Void> {
	private static final String FAILED_TO_SAVE_ASSET_FILE = "12";

	private static final String INSUFFICIENT_DISK_SPACE = "14";

	private static final int BUFFER_SIZE = 4096;

	private final String mToPath;
	private final int mSequenceNumber;

	public UnzipTask(String toPath, int sequenceNumber) {
		mToPath = toPath;
		mSequenceNumber = sequenceNumber;
	}

	/**
	 * Passes only when free space is strictly greater than required; equal amounts report code 14
	 * and delete the archive.
	 */
	private boolean checkAvailableSpace(String path, long requiredBytes) {
		final long availableBytes = getAvailableBytes(path);
		if (availableBytes > requiredBytes) {
			return true;
		}
		sendError(INSUFFICIENT_DISK_SPACE,
				String.format("Required %d but have %d", requiredBytes, availableBytes));
		return false;
	}

	private void deleteTemporaryFile() {
		final File file = new File(mToPath);
		if (file.exists()) {
			file.delete();
		}
	}

	@SuppressLint("NewApi")
	private static long getAvailableBytes(String path) {
		final StatFs stats = new StatFs(path);
		// On 4.3 and above, prefer to call getAvailableBytes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return stats.getAvailableBytes();
		}
		return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
	}

	/**
	 * A null stream counts as closed; a failed close is logged and returns false.
	 */
	private static boolean safeClose(Closeable closeable) {
		if (closeable == null) {
			return true;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			Log.e("UnzipTask", "Exception while closing " + closeable.getClass().getSimpleName(), e);
			return false;
		}
		return true;
	}

	/**
	 * The payload reads "sequence:code:path:message". The archive is deleted as well, so an error
	 * leaves nothing to retry from.
	 */
	private void sendError(String errorCode, String message) {
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError",
				String.format("%s:%s:%s:%s", String.valueOf(mSequenceNumber), errorCode, mToPath,
						message));
		deleteTemporaryFile();
	}

	private void sendProgress(float progress) {
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", String.format("%s:%s",
				String.valueOf(mSequenceNumber), String.valueOf(progress)));
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The appended separator keeps "/a/b"
	 * from matching "/a/bc". For example, entry "../x" under "/d/t" becomes "/d/x" and is
	 * rejected.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		final File base = directory != null ? directory : new File("");
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private boolean unzipFile() {
		final File file = new File(mToPath);
		final File targetDirectory = file.getParentFile();
		Log.d("UnzipTask", "Unzipping file at: " + mToPath);
		ZipFile zipfile = null;
		boolean success = false;
		try {
			zipfile = new ZipFile(mToPath);
			final int totalFiles = zipfile.size();
			final Enumeration<? extends ZipEntry> e = zipfile.entries();
			int count = 0;
			success = true;
			while (e.hasMoreElements()) {
				final ZipEntry entry = e.nextElement();
				final File targetFile = new File(targetDirectory, entry.getName());
				// Unlike the download task, progress here covers the full 0 to 1 range; with 4
				// entries the first sends 0.25.
				sendProgress((float) (count + 1) / totalFiles);
				// Directory entries write nothing; mkdirs for the files they contain creates them.
				if (!entry.isDirectory()) {
					if (!isInsideDirectory(targetDirectory, targetFile)) {
						// Caught by the outer catch, which reports code 12 and ends extraction.
						throw new IOException("Entry outside target directory: " + entry.getName());
					}
					targetFile.getParentFile().mkdirs();
					// Space is checked before each file against its uncompressed size.
					if (!checkAvailableSpace(targetFile.getParent(), entry.getSize())) {
						success = false;
						break;
					}
					// Read from the zip and write to the path we want.
					InputStream in = null;
					FileOutputStream out = null;
					try {
						in = zipfile.getInputStream(entry);
						out = new FileOutputStream(targetFile);

						byte[] buf = new byte[BUFFER_SIZE];
						while (true) {
							int len = in.read(buf, 0, buf.length);
							if (len == -1) {
								break;
							}
							out.write(buf, 0, len);
						}
					} catch (IOException e1) {
						sendError(FAILED_TO_SAVE_ASSET_FILE, e1.toString());
						Log.e("UnzipTask", "Exception extracting entry: " + entry.getName(),
								e1);
						success = false;
					} finally {
						safeClose(in);
						safeClose(out);
					}
				}
				// Set false by either the space check or the inner catch, both of which have
				// already reported the error.
				if (!success) {
					// Exception occurred, abort the entire unzipping operation.
					break;
				}
				count++;
			}
		} catch (Exception e) {
			sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
			Log.e("UnzipTask", "Exception unzipping file " + mToPath, e);
			success = false;
		} finally {
			// Close the zip file.
			try {
				if (zipfile != null) {
					zipfile.close();
				}
			} catch (Exception e) {
				Log.e("UnzipTask", "Exception closing zipfile", e);
			}
		}
		Log.d("UnzipTask", "Unzipped file at: " + mToPath);
		return success;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (unzipFile()) {
			UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinishedExtraction",
					String.valueOf(mSequenceNumber));
		}
		// Runs after success as well, so only the extracted entries remain.
		deleteTemporaryFile();
		return null;
	}
}
