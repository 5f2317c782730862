// Stand-in for the PRDownloader library (com.downloader): downloads a URL into a file on a
// background thread and answers on the main thread. Only the members the app calls.
package com.downloader;

public final class PRDownloader {
    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Cancels every download still running. */
    public static void cancelAll() {
        for (DownloadRequest request : DownloadRequest.running) request.cancel();
    }

    /** The library drops partly downloaded files older than that many days; this one keeps none. */
    public static void cleanUp(int days) {
    }
}
