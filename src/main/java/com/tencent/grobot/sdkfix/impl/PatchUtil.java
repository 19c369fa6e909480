/*
 * Provides file helpers for patches. These build the per-patch directory under the app's files
 * dir, read a patch's metadata.json, delete a tree, and copy a file or a directory tree. Each
 * single-file copy checks the copied length twice and deletes a partial destination whenever it
 * reports failure.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;

import com.tencent.grobot.sdkfix.bean.PatchMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PatchUtil {

    private static final String TAG = "PatchUtil";

    public static String getPatchDir(Context context, String patchId) {
        // For example, a files dir of "/data/data/pkg/files" and id "p1" give
        // "/data/data/pkg/files/sdkfix/p1".
        return context.getFilesDir().getAbsolutePath() + "/sdkfix/" + patchId;
    }

    /**
     * Returns null when metadata.json is absent or reading it throws IOException.
     */
    static PatchMeta loadMetaData(File patchFile) {
        File metaFile = new File(patchFile, "metadata.json");
        if (metaFile.exists()) {
            try {
                return PatchMeta.loadFromFile(metaFile);
            } catch (IOException e) {
                PatchLog.e(TAG, "Failed to load metadata", e);
            }
        }
        return null;
    }

    /**
     * Children are removed before their directory, because a directory can only be deleted once it
     * is empty. Delete results are ignored. If listFiles returns null, only the root itself is
     * tried.
     */
    public static void deleteRecursively(File root) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File fileInDir : files) {
                    deleteRecursively(fileInDir);
                }
            }
        }
        root.delete();
    }

    /**
     * A directory returns true whatever its children's copies return, so only a single-file copy
     * can report false. Missing directories are created along the way.
     */
    public static boolean copyFileOrDir(File src, File dest) {
        if (src.isDirectory()) {
            dest.mkdirs();

            File[] files = src.listFiles();
            if (files != null) {
                for (File file : files) {
                    copyFileOrDir(file, new File(dest, file.getName()));
                }
            }
            return true;
        } else {
            return copyFileNIO(src, dest);
        }
    }

    public static boolean copyFileNIO(File src, File dest) {
        try {
            // Ensure the parent directory exists
            File parentDir = dest.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Delete existing dest file before copying
            if (dest.exists()) {
                // Clears any old content so the copy starts from an empty file.
                dest.delete();
            }

            try (FileInputStream fis = new FileInputStream(src);
                 FileOutputStream fos = new FileOutputStream(dest)) {

                try (FileChannel in = fis.getChannel();
                     FileChannel out = fos.getChannel()) {

                    // Transfer data
                    long bytesTransferred = in.transferTo(0, in.size(), out);

                    // Force synchronization to ensure all data is written
                    out.force(true);

                    // Verify copy was successful
                    if (bytesTransferred != src.length()) {
                        // A single transferTo call may move fewer bytes than requested. A short
                        // count removes the partial file and reports failure.
                        PatchLog.e(TAG, "Transfer size mismatch: expected=" + src.length() + ", actual=" + bytesTransferred);
                        dest.delete();
                        return false;
                    }
                }
            }
            // Streams are now closed, but we need to verify the file system state
            if (src.length() != dest.length()) {
                PatchLog.e(TAG, "File size mismatch after copy: src=" +
                        src.length() + ", dest=" + dest.length());
                dest.delete();
                return false;
            }

            return true;
        } catch (IOException e) {
            PatchLog.e(TAG, "Failed to copy file with NIO: " + src.getAbsolutePath() + " to " + dest.getAbsolutePath(), e);
            // Removes whatever was partly written, so a failed copy leaves no destination file.
            if (dest.exists()) {
                dest.delete();
            }
            return false;
        }
    }

}
