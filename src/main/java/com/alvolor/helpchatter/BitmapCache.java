package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide bitmap cache keyed by URL. initCache must run before get or put, since they use the
 * cache without a null check.
 */
public class BitmapCache
{
    private static BitmapCache instance;

    private LruCache<String, Bitmap> cache;

    /**
     * Created lazily on the first call.
     */
    public static BitmapCache getInstance()
    {
        if (BitmapCache.instance == null)
        {
            BitmapCache.instance = new BitmapCache();
        }

        return BitmapCache.instance;
    }

    public Bitmap get(final String url)
    {
        return this.cache.get(url);
    }

    public void clear()
    {
        if (this.cache != null) this.cache.evictAll();
    }

    public void put(final String url, final Bitmap bitmap)
    {
        // The first bitmap stored for a URL wins, and later puts are ignored while it stays
        // cached.
        if (this.get(url) == null)
        {
            this.cache.put(url, bitmap);
        }
    }

    public void initCache()
    {
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a 256 MB heap is 262144 KB, giving a 32768 KB cache. Calling initCache again
        // drops every cached bitmap.
        this.cache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
}
