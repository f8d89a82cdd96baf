// Stand-in for the axhive image cache library, which is not available here: downloads through
// URLConnection and keeps the bytes in memory only (no disk cache, no md5 check).
package com.axhive.cache.atlas;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images on a background thread.
 */
public class ImageLoader {

    private final Map<String, byte[]> memory = new HashMap<String, byte[]>();

    /**
     * Hears a finished load.
     */
    public interface LoadedCallback {
        /**
         * @param result null when the image could not be loaded
         */
        void loaded(ImageLoaderResult result);
    }

    /**
     * The loaded image's bytes.
     */
    public static class ImageLoaderResult {
        private final byte[] rawImage;

        ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    /**
     * @param handler where the callback runs; null runs it on the loader thread
     */
    public void asyncLoadImage(final String url, String name, String md5, final boolean keepInMemory,
            final LoadedCallback callback, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = load(url, keepInMemory);
                final ImageLoaderResult result = data == null ? null : new ImageLoaderResult(data);
                if (handler == null) {
                    callback.loaded(result);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.loaded(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @return the image's bytes from memory or from the URL, or null when it can't be read
     */
    byte[] load(String url, boolean keepInMemory) {
        synchronized (memory) {
            if (memory.containsKey(url)) {
                return memory.get(url);
            }
        }
        try {
            InputStream in = new URL(url).openConnection().getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                byte[] data = out.toByteArray();
                if (keepInMemory) {
                    synchronized (memory) {
                        memory.put(url, data);
                    }
                }
                return data;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
