/*
 * Fetches a URL with a blocking GET on a new thread and reports back on the main looper. execute
 * starts the thread, get reads the whole body, and then exactly one of onResponse or onError is
 * posted to the callback.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP GET off the main thread; the answer's body, or the failure, goes to the callback on the main thread. */
public class HttpRequestTask {
    private final Handler mainHandler;
    private final String url;
    private final ResponseCallback callback;

    public HttpRequestTask(Context context, String url, ResponseCallback callback) {
        // Bound to the context's main looper, so both callbacks run on the UI thread and may touch
        // views.
        this.mainHandler = new Handler(context.getMainLooper());
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception here ends in onError rather than onResponse, including the
                    // IOException that getInputStream throws for an HTTP error status.
                    final String body = get();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        }).start();
    }

    private String get() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
