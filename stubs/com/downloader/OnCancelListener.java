// Stand-in for PRDownloader's OnCancelListener (com.downloader).
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
