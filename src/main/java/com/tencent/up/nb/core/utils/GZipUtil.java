/*
 * Extracts a zip archive (not gzip) entry by entry into a folder with ZipInputStream, creating
 * folders as needed. It returns the absolute paths of the extracted files in archive order.
 */
package com.tencent.up.nb.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GZipUtil {

    /**
     * Unpacks the zip into folderPath and returns the paths of the files written.
     */
    public static ArrayList<String> upZipFile(File zipFile, String folderPath) throws IOException {
        ArrayList<String> files = new ArrayList<>();
        File folder = new File(folderPath);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against folderPath, so the archive's subfolders are
                // kept.
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created here too, because an archive need not list directory entries
                // before the files inside them.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read stops at the end of the current entry, not of the archive, so each file
                    // gets only its own bytes. Existing files are overwritten.
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
                // Directory entries are left out of the result, so an empty archive gives an empty
                // list.
                files.add(out.getAbsolutePath());
            }
        }
        return files;
    }
}
