/*
 * Unpacks a zip archive into a folder on a background thread, and deletes files or whole folder
 * trees. The public unzip starts a thread named "unzip" that runs the private worker. The worker
 * may clear the destination first, then sums the entry sizes, then writes each entry while
 * reporting its running share of bytes. Every callback runs on that thread and ends in one
 * onSuccess or one onError.
 */
package com.elrotro.mgarden.utils.classdata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks downloaded lesson packages and removes old ones.
 */
public class FileUtil {
    /**
     * Receives a progress call after each file entry, then either onSuccess or onError once, all
     * from the unzip thread.
     */
    public interface UnzipCallback {
        void onSuccess();

        void onProgress(float progress);

        void onError(String msg);
    }

    /** Deletes a file, or a folder with all it holds. A missing file is no error. */
    public static void delete(File file) {
        // A null or absent path ends the recursion quietly.
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so only folders recurse. Children go first
        // because a folder must be empty before File.delete can remove it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Unpacks zip into destDir on a thread of its own, telling the callback the share of bytes
     * written as it goes, then success or the error. With replace, destDir is emptied first.
     */
    public static void unzip(final File zip, final File destDir, final boolean replace, final UnzipCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run gets a fresh 8192-byte buffer, so two unzips on separate threads
                    // never share one.
                    unzip(zip, destDir, replace, callback, new byte[8192]);
                } catch (IOException | RuntimeException e) {
                    // An exception without a message, such as a bare NullPointerException, is
                    // reported by its toString, so onError always gets text.
                    callback.onError(e.getMessage() == null ? e.toString() : e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        }, "unzip").start();
    }

    private static void unzip(File zip, File destDir, boolean replace, UnzipCallback callback, byte[] buffer) throws IOException {
        if (replace) {
            // Clearing happens before the archive is opened, so with replace an unreadable archive
            // still leaves destDir removed.
            delete(destDir);
        }
        ZipFile zipFile = new ZipFile(zip);
        try {
            long total = 0, done = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                // getSize is -1 when the archive records no size; clamping to 0 keeps such entries
                // out of the total.
                total += Math.max(0, e.nextElement().getSize());
            }
            // The trailing separator stops a sibling folder such as dest-old from passing the
            // prefix test meant for dest.
            String root = destDir.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(destDir, entry.getName());
                // Canonical paths resolve ".." parts, so an entry like ../x lands outside root and
                // the whole unzip fails with an IOException; files already written stay.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // An existing folder is accepted; mkdirs runs only when it is missing, and a
                    // false result then means failure.
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Cannot create " + out);
                    }
                    continue;
                }
                // Archives may list a file before its folders, or list no folders at all, so each
                // file creates its own parent chain.
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                        done += n;
                    }
                } finally {
                    // Closing os flushes the buffered bytes into the file before the next entry
                    // starts.
                    os.close();
                    in.close();
                }
                if (total > 0) {
                    // Example: entries of 100, 300 and 600 bytes report 0.1, 0.4, then 1.0. Folder
                    // entries skip this step, and an archive with no known sizes reports no
                    // progress.
                    callback.onProgress(done / (float) total);
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
