/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2), which is not served here: real HTTP downloads with
 * HttpURLConnection on worker threads, each to its request's file, with callbacks and listener
 * events on the main looper: the enqueue callback first, then onQueued, onStarted, onProgress in
 * percent, and onCompleted, or onError where the server does not answer 2xx (no file is made
 * then). See the README.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Func2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps downloads in memory by request id, runs each on the pooled executor, and posts every
 * callback and listener event to the main looper over a copy of the listener list.
 */
public class Fetch {
    public static final Impl Impl = new Impl();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();
    private final ExecutorService executor;

    private Fetch(FetchConfiguration configuration) {
        executor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit));
    }

    public static final class Impl {
        public Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    /**
     * Stops the downloads and drops the listeners; this Fetch takes no more work.
     */
    public void close() {
        listeners.clear();
        executor.shutdownNow();
    }

    public Fetch getDownload(int id, Func2<Download> func) {
        Download download = downloads.get(id);
        main.post(() -> func.call(download));
        return this;
    }

    public Fetch remove(int id) {
        Download download = downloads.remove(id);
        if (download != null) {
            main.post(() -> each(l -> l.onRemoved(download)));
        }
        return this;
    }

    public Fetch enqueue(Request request, Func<Request> func, Func<Error> error) {
        Download download = new Download(request);
        // Downloads live only in this map and are lost with the process, while the library keeps
        // them in a database.
        downloads.put(request.getId(), download);
        main.post(() -> {
            func.call(request);
            each(l -> l.onAdded(download));
            each(l -> l.onQueued(download, false));
        });
        executor.execute(() -> run(download, request));
        return this;
    }

    private void run(Download download, Request request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                fail(download, code == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL, null);
                return;
            }
            long total = connection.getContentLengthLong();
            main.post(() -> each(l -> l.onStarted(download, new ArrayList<>(), 1)));
            long started = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(request.getFile()))) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // Every change of percent is reported, while the library throttles progress
                    // events to its reporting interval, two seconds by default.
                    if (percent != download.progress) {
                        download.progress = percent;
                        long elapsed = Math.max(1, System.currentTimeMillis() - started);
                        long bytesPerSecond = done * 1000 / elapsed;
                        long eta = total > 0 && bytesPerSecond > 0 ? (total - done) * 1000 / bytesPerSecond : -1;
                        main.post(() -> each(l -> l.onProgress(download, eta, bytesPerSecond)));
                    }
                }
            }
            download.progress = 100;
            main.post(() -> each(l -> l.onCompleted(download)));
        } catch (IOException e) {
            // Any connection or file failure becomes UNKNOWN, where the library reports finer
            // errors such as a missing network connection.
            fail(download, Error.UNKNOWN, e);
        }
    }

    private void fail(Download download, Error error, Throwable throwable) {
        main.post(() -> each(l -> l.onError(download, error, throwable)));
    }

    private void each(java.util.function.Consumer<FetchListener> event) {
        for (FetchListener listener : new ArrayList<>(listeners)) {
            event.accept(listener);
        }
    }
}
