package com.ralroro.thepariksitcentral.AdditionalStuffs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a directory, keeping the entries' folder structure.
 */
public class UnZip {

    /**
     * Returns "success", or the error's text when the file is not a readable zip or an entry
     * cannot be written.
     */
    public String unzip(String zipFile, String targetDir) {
        File target = new File(targetDir);
        // The archive is closed on every path. A missing or non-zip file fails here, and its error
        // text is returned.
        try (ZipFile zip = new ZipFile(zipFile)) {
            target.mkdirs();
            // One 8 KB buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry can arrive without its folder entries, so its parent folders are
                // created first.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return "success";
        } catch (IOException e) {
            // Files extracted before the failure stay in the target directory.
            return e.toString();
        }
    }
}
