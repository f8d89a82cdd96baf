/*
 * Fetches JSON on a new background thread per request. read opens the URL with both timeouts,
 * buffers the whole body and parses it with Gson. The outcome is posted through the caller's
 * HandlerWrapper, so callbacks run on the handler's thread. Any callback is silently dropped if
 * the wrapper is disposed, or its owner closed, before it runs.
 */
package com.mirabex.tunekast3.utils;

import com.google.gson.Gson;
import com.mirabex.tunekast3.models.SongInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads JSON from a URL (http: or file:) on a background thread and posts the result, the error
 * or the timeout through a HandlerWrapper.
 */
public class MirabexHttpUtils {

    /**
     * Connect and read timeout of every request.
     */
    public static final int TIMEOUT_MS = 10000;

    /**
     * One Gson instance is shared by every request thread; Gson objects can be used from several
     * threads at once.
     */
    private final Gson gson = new Gson();

    /**
     * Convenience overload fixing the result type to SongInfo.
     */
    public void getSongInfo(String url, HandlerWrapper handlerWrapper, DataCallback<SongInfo> callback) {
        getData(url, SongInfo.class, handlerWrapper, callback);
    }

    public <T> void getData(final String url, final Class<T> type, final HandlerWrapper handlerWrapper,
            final DataCallback<T> callback) {
        // Each call starts its own unpooled thread, so many quick calls mean as many concurrent
        // connections.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs entirely on the background thread, so nothing here touches the UI; only
                    // the posted runnables reach the handler.
                    final T data = read(url, type);
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(data);
                        }
                    });
                } catch (final SocketTimeoutException e) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTimeout(e);
                        }
                    });
                } catch (final Exception e) {
                    // Covers every other failure, including bad URLs, I/O errors and Gson parse
                    // errors.
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The body is read whole before parsing, so a timeout while reading stays a
     * SocketTimeoutException instead of being wrapped by Gson.
     */
    private <T> T read(String url, Class<T> type) throws Exception {
        // openConnection picks the protocol from the URL, which is how file: addresses work
        // alongside http:.
        URLConnection connection = new URL(url).openConnection();
        // Bounds both the connection setup and each blocking read at 10 seconds, so a stalled
        // server surfaces as SocketTimeoutException.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Decoded as UTF-8; an empty body makes Gson return null, so onReady can receive null.
            return gson.fromJson(body.toString("UTF-8"), type);
        } finally {
            // Closes the stream on success and on failure alike; if getInputStream itself throws,
            // there is no stream and the exception passes straight out.
            in.close();
        }
    }
}
