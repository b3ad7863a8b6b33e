// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves:
// the entry point that starts form posts and file downloads (see ANRequest) and cancels them
// by tag.
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /**
     * The stand-in keeps no cache or client that needs a context, so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /**
     * Cancels every pending or running request with this tag: its connection is closed and none
     * of its callbacks is delivered.
     */
    public static void forceCancel(Object tag) {
        ANRequest.cancelAll(tag);
    }
}
