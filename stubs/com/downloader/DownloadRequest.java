// Stand-in for PRDownloader's download request (com.downloader): a plain HTTP GET into the file.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private static int lastId;
    private final DownloadRequestBuilder builder;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
    }

    public int start(OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Error error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    error = new Error(code, connection.getResponseMessage());
                } else {
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(builder.dirPath, builder.fileName))) {
                        in.transferTo(out);
                    }
                }
            } catch (Exception e) {
                error = new Error(0, e.getMessage());
            }
            Error result = error;
            main.post(() -> {
                if (result == null) listener.onDownloadComplete();
                else listener.onError(result);
            });
        }).start();
        return ++lastId;
    }
}
