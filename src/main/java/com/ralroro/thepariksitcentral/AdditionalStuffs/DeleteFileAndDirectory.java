/*
 * Deletes depth-first, children before their directory, since only an empty directory can be
 * removed; if listFiles returns null, only the directory's own delete is tried.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import java.io.File;

/**
 * Deletes a file, or a directory with everything under it.
 */
public class DeleteFileAndDirectory {

    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
}
