/*
 * Downloads a zip archive from a URL to mToPath, optionally checks its CRC32, extracts its entries
 * into the archive's directory, and reports progress, errors and completion to the Unity object
 * "PlatformPatcher", tagged with mSequenceNumber. doInBackground runs downloadFile, checkCrc and
 * unzipFile in that order and stops at the first that returns false. Each step reports its own
 * failures through sendError, which also deletes the archive. Progress runs from 0 to 0.9 while
 * downloading and from 0.9 to 1 while extracting. The archive is deleted when the run ends,
 * whatever the outcome.
 */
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
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadUnzipTask extends AsyncTask<Void, Void, Void> {
	/**
	 * These codes are sent as the second colon-separated field of each CallbackError message.
	 */
	private static final String FAILED_TO_SAVE_ASSET_FILE = "12";
	private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "11";
	private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "13";
	private static final String INSUFFICIENT_DISK_SPACE = "14";

	private static final int TIMEOUT_MS = 5000;
	private static final int BUFFER_SIZE = 4096;

	private final String mFromUrl;
	private final String mToPath;
	/**
	 * Expected CRC32 stored as a signed int; -1 turns the check off.
	 */
	private final int mCrc;
	private final int mSequenceNumber;

	public DownloadUnzipTask(String fromUrl, String toPath, int crc, int sequenceNumber) {
		mFromUrl = fromUrl;
		mToPath = toPath;
		mCrc = crc;
		mSequenceNumber = sequenceNumber;
	}

	/**
	 * Passes only when free space is strictly greater than required. For example, 100 bytes
	 * required with 100 available fails, reports code 14 and deletes the archive.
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

	/**
	 * Reads the whole file in 4096-byte chunks. CRC32.getValue returns an unsigned 32-bit value in
	 * a long, and the cast to int keeps the low 32 bits so it can be compared with the signed
	 * mCrc; for example 0xFFFFFFFE becomes -2.
	 */
	private boolean checkCrc() {
		if (mCrc == -1) {
			// The content isn't required to validate with CRC32.
			return true;
		}
		boolean readSuccessfully = false;
		final CRC32 crc = new CRC32();
		final int crcInt;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(mToPath);
			byte[] buf = new byte[BUFFER_SIZE];
			while (true) {
				int numRead = inputStream.read(buf, 0, buf.length);
				if (numRead == -1) {
					break;
				}
				crc.update(buf, 0, numRead);
			}
			readSuccessfully = true;
		} catch (IOException e) {
			Log.e("DownloadUnzipTask", "Exception during checkCrc()", e);
			sendError(FAILED_TO_CHECK_CRC_OF_ASSET, e.toString());
		} finally {
			safeClose(inputStream);
		}
		crcInt = (int) crc.getValue();
		// After an IOException the partial CRC is still computed, but readSuccessfully forces the
		// mismatch path.
		if (readSuccessfully && mCrc == crcInt) {
			return true;
		}
		sendError(FAILED_TO_CHECK_CRC_OF_ASSET,
				String.format(Locale.US, "Mismatch! %d vs %d", mCrc, crcInt));
		return false;
	}

	private void deleteTemporaryFile() {
		final File file = new File(mToPath);
		if (file.exists()) {
			file.delete();
		}
	}

	private boolean downloadFile() {
		boolean success = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		// Clears any file left at mToPath before the new download is written.
		deleteTemporaryFile();
		try {
			final File file = new File(mToPath);
			// Creates the directory that holds the archive and, later, the extracted entries.
			file.getParentFile().mkdirs();
			URL url = new URL(mFromUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			final int contentLength = connection.getContentLength();
			if (!checkAvailableSpace(file.getParent(), contentLength)) {
				return false;
			}
			inputStream = new BufferedInputStream(connection.getInputStream());
			outputStream = new FileOutputStream(file);
			byte[] data = new byte[BUFFER_SIZE];
			int totalCount = 0;
			while (true) {
				int count = inputStream.read(data, 0, data.length);
				if (count == -1) {
					break;
				}
				outputStream.write(data, 0, count);
				totalCount += count;
				// Download progress fills 0 to 0.9 and unzipping fills the rest. If the server
				// sends no length, contentLength is -1, the space check passes and no download
				// progress is sent.
				if (contentLength > 0) {
					// For example, 500 of 1000 bytes received sends 0.45.
					sendProgress(0.9f * totalCount / contentLength);
				}
			}
			// Successful finished
			success = true;
		} catch (Exception e) {
			// Catches any exception here, including a malformed URL and connect or read timeouts
			// of 5000 ms.
			sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, e.toString());
		} finally {
			// Both streams are closed before either result is tested, so a failure closing one
			// still closes the other. A close failure turns an otherwise finished download into a
			// failure.
			final boolean outputClosed = safeClose(outputStream);
			final boolean inputClosed = safeClose(inputStream);
			if (!outputClosed | !inputClosed) {
				sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
				success = false;
			}
		}
		return success;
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
	 * A null stream counts as closed, so callers can pass streams that were never opened.
	 */
	private static boolean safeClose(Closeable closeable) {
		if (closeable == null) {
			return true;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			Log.e("DownloadUnzipTask",
					"Exception while closing " + closeable.getClass().getSimpleName(), e);
			return false;
		}
		return true;
	}

	/**
	 * The payload reads "sequence:code:path:message". Deleting the archive here means no later
	 * step can use it after an error.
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
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/a/b" from
	 * matching "/a/bc/x". A null directory resolves to the working directory.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		final File base = directory != null ? directory : new File("");
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Extracts each entry into the archive's parent directory and returns false at the first
	 * failure, after it has been reported.
	 */
	private boolean unzipFile() {
		final File file = new File(mToPath);
		final File targetDirectory = file.getParentFile();
		Log.d("DownloadUnzipTask", "Unzipping file at: " + mToPath);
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
				// Sent before each entry, directories included. With 4 entries the first sends
				// 0.925 and the last sends 1.0.
				sendProgress(0.9f + 0.1f * (count + 1) / totalFiles);
				// Directory entries write nothing; their directories appear when mkdirs runs for
				// the files inside them.
				if (!entry.isDirectory()) {
					if (!isInsideDirectory(targetDirectory, targetFile)) {
						// The outer catch reports this as code 12 and ends the loop.
						throw new IOException("Entry outside target directory: " + entry.getName());
					}
					targetFile.getParentFile().mkdirs();
					// Space is checked per entry against its uncompressed size.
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
						Log.e("DownloadUnzipTask", "Exception extracting entry: " + entry.getName(),
								e1);
						success = false;
					} finally {
						safeClose(in);
						safeClose(out);
					}
				}
				// Also reached after the inner catch has already reported a write failure.
				if (!success) {
					// Exception occurred, abort the entire unzipping operation.
					break;
				}
				count++;
			}
		} catch (Exception e) {
			sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
			Log.e("DownloadUnzipTask", "Exception unzipping file " + mToPath, e);
			success = false;
		} finally {
			// Close the zip file.
			try {
				if (zipfile != null) {
					zipfile.close();
				}
			} catch (Exception e) {
				Log.e("DownloadUnzipTask", "Exception closing zipfile", e);
			}
		}
		return success;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The && operators short-circuit, so a failed download skips the CRC check and a failed
		// check skips extraction.
		if (downloadFile() && checkCrc() && unzipFile()) {
			UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinished",
					String.valueOf(mSequenceNumber));
		}
		// Runs on success too, leaving only the extracted entries on disk.
		deleteTemporaryFile();
		return null;
	}
}
