/*
 * Downloads a release APK into a given directory with up to three attempts. Each attempt writes to
 * a sibling ".part" file, and that file is renamed to the final name only after a complete,
 * synced, non-empty copy exists. download drives the retries and file moves, downloadOnce performs
 * one HTTP GET and streams it to the part file, and cleanStale clears leftover .part and .tmp
 * files first. The InstallerRelease supplies both the source URL and the final file name.
 */
package com.ellalin.driverpilot.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class ApkDownloader {
    /**
     * Called after every buffer is written, with the running byte count and the declared length,
     * which is -1 when the response has no Content-Length.
     */
    interface Progress {
        void onBytes(long done, long total);
    }

    private ApkDownloader() {
    }

    static File download(File directory, InstallerRelease release, Progress progress) throws Exception {
        if (!directory.exists() && !directory.mkdirs())
            throw new IllegalStateException("تعذر إنشاء مجلد التنزيل.");
        cleanStale(directory);
        File target = new File(directory, release.fileName());
        File part = new File(directory, release.fileName() + ".part");
        Exception last = null;
        // Backoff grows linearly: 750 ms after the first failure, 1500 ms after the second, and no
        // wait after the third, whose exception is rethrown.
        for (int attempt = 1; attempt <= 3; ++attempt) {
            try {
                downloadOnce(release.downloadUrl, part, progress);
                // The old target is removed first because File.renameTo may fail when the
                // destination already exists.
                if (target.exists() && !target.delete()) throw new IllegalStateException("تعذر استبدال الملف السابق.");
                if (!part.renameTo(target)) throw new IllegalStateException("تعذر تجهيز ملف APK.");
                return target;
            } catch (Exception error) {
                last = error;
                // A failed attempt leaves no partial file, so the next attempt restarts from byte
                // zero rather than resuming.
                if (part.exists()) part.delete();
                if (attempt < 3) Thread.sleep(attempt * 750L);
            }
        }
        throw last == null ? new IllegalStateException("فشل التنزيل.") : last;
    }

    private static void downloadOnce(String url, File part, Progress progress) throws Exception {
        if (part.exists() && !part.delete()) throw new IllegalStateException("تعذر تنظيف ملف التنزيل السابق.");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // Redirects are not followed, so a 3xx answer lands in the non-2xx branch and fails the
        // attempt.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "DriverPilotInstaller/" + BuildConfig.VERSION_NAME);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("الخادم أعاد HTTP " + status);
        }
        long total = connection.getContentLength();
        long written = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(part)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                written += read;
                if (progress != null) progress.onBytes(written, total);
            }
            // Forces the written bytes to the storage device before the stream closes and the file
            // is renamed.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        // A 2xx response with an empty body still counts as a failed attempt, which download
        // retries.
        if (written <= 0) throw new IllegalStateException("الملف الذي نُزّل فارغ.");
    }

    /**
     * Deletion failures are ignored, and a null listing is skipped; names are lowercased first, so
     * ".PART" also matches.
     */
    private static void cleanStale(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".part") || name.endsWith(".tmp")) file.delete();
        }
    }
}
