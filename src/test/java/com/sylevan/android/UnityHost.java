package com.sylevan.android;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests and the example need of Unity's part and of the device. */
final class UnityHost {
    private UnityHost() {
    }

    /** The messages that reached UnityPlayer.UnitySendMessage, as "object.method(message)". */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits until every task started with AsyncTask.execute() so far has ended. */
    static void awaitTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(60, TimeUnit.SECONDS);
    }

    /** Reports the given free space for the folder to StatFs; 0 reports none. */
    static void registerFreeSpace(File folder, long bytes) {
        int blocks = (int) Math.min(Integer.MAX_VALUE, bytes / 4096);
        ShadowStatFs.registerStats(folder, blocks, blocks, blocks);
    }

    /** Reports the folder's real free space to StatFs, as a device would. */
    static void registerFreeSpace(File folder) {
        registerFreeSpace(folder, folder.getUsableSpace());
    }

    /** Serves the file on this machine over HTTP with no Content-Length, as some servers do. */
    static String serveWithoutLength(File file) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/" + file.getName();
    }

    /** Writes a zip of the given entry names and texts. */
    static File zip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** The file's CRC32 as the signed int that Unity sends. */
    static int crc(File file) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return (int) crc.getValue();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
