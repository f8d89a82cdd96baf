// Stand-in for the axhive image cache library, which is not available here: downloads through
// ImageLoader, decodes with BitmapFactory and keeps drawables in memory only.
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads images as drawables, keyed by URL.
 */
public class AtlasCache {

    private final Context context;
    private final ImageLoader imageLoader = new ImageLoader();
    private final Map<String, Drawable> memory = new HashMap<String, Drawable>();

    /**
     * Hears a finished load.
     */
    public interface LoadDrawableCallback {
        /**
         * @param result null when the image could not be loaded or decoded
         */
        void loaded(Drawable result, Object state);
    }

    public AtlasCache(Context context) {
        this.context = context;
    }

    /**
     * Loads the image on a background thread and calls back on the handler with the state given.
     */
    public void loadOrGetDrawable(final String url, String name, String md5, int width,
            final Object state, final boolean keepInMemory, Object tag,
            final LoadDrawableCallback callback, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = load(url, keepInMemory);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loaded(drawable, state);
                    }
                });
            }
        }).start();
    }

    private Drawable load(String url, boolean keepInMemory) {
        synchronized (memory) {
            if (memory.containsKey(url)) {
                return memory.get(url);
            }
        }
        byte[] data = imageLoader.load(url, false);
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        if (keepInMemory) {
            synchronized (memory) {
                memory.put(url, drawable);
            }
        }
        return drawable;
    }
}
