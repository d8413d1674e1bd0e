/*
 * Backs Volley's ImageLoader with an in-memory LRU map from URL to Bitmap, sized in bytes because
 * sizeOf returns each bitmap's byte count.
 */
package zesty.pinout.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache in memory: three screens of ARGB_8888 pixels, at most an eighth of the heap.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    private static int getCacheSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        long screenBytes = (long) metrics.widthPixels * metrics.heightPixels * 4;
        long maxBytes = Runtime.getRuntime().maxMemory() / 8;
        // Example: a 1080x1920 screen is 8,294,400 bytes, so three screens are 24,883,200. With a
        // 128 MB heap the cap is 16,777,216, and the smaller value wins. The floor of 1 keeps
        // LruCache from getting a zero size, which it rejects.
        return (int) Math.max(1, Math.min(screenBytes * 3, maxBytes));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
