// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves:
// told on the main thread how much of a download has arrived (totalBytes is -1 when unknown).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
