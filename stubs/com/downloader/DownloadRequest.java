// Stand-in for PRDownloader's download request (com.downloader): a plain HTTP GET into the file,
// reporting start, progress and the end on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadRequest {
    private static int lastId;
    static final Set<DownloadRequest> running = ConcurrentHashMap.newKeySet();
    private final DownloadRequestBuilder builder;
    private OnStartOrResumeListener onStartOrResume;
    private OnPauseListener onPause;
    private OnCancelListener onCancel;
    private OnProgressListener onProgress;
    private volatile boolean cancelled;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResume = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPause = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancel = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgress = listener;
        return this;
    }

    void cancel() {
        cancelled = true;
    }

    public int start(OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        running.add(this);
        if (onStartOrResume != null) main.post(onStartOrResume::onStartOrResume);
        new Thread(() -> {
            Error error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    error = new Error(code, connection.getResponseMessage());
                } else {
                    long total = connection.getContentLengthLong();
                    // Bytes go straight into the target file, so a cancelled or failed run leaves
                    // a partial file behind, unlike PRDownloader, which writes to a temporary file
                    // first.
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(builder.dirPath, builder.fileName))) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        while (!cancelled && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            Progress progress = new Progress(done, total);
                            if (onProgress != null) main.post(() -> onProgress.onProgress(progress));
                        }
                    }
                }
            } catch (Exception e) {
                error = new Error(0, e.getMessage());
            }
            running.remove(this);
            Error result = error;
            main.post(() -> {
                if (cancelled) {
                    if (onCancel != null) onCancel.onCancel();
                } else if (result == null) listener.onDownloadComplete();
                else listener.onError(result);
            });
        }).start();
        // The id is a running counter here, while PRDownloader derives it from the url, folder and
        // file name.
        return ++lastId;
    }
}
