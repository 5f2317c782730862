// Stand-in for PRDownloader's download listener (com.downloader).
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
