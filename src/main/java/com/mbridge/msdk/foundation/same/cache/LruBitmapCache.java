/*
 * A size-bounded in-memory bitmap cache keyed by strings, where size is the sum of each bitmap's
 * row bytes times its height. An access-ordered LinkedHashMap keeps the least recently read or
 * written entry first. A put adds the bitmap, then trimToSize evicts and recycles entries from the
 * front until the running total fits maxSize. evictAll reuses the same loop with a limit of -1 to
 * empty the cache. Bitmaps found recycled are reported as missing by get.
 */
package com.mbridge.msdk.foundation.same.cache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LruBitmapCache implements Cache {
    /**
     * Limit in the same units sizeOf returns (bytes), not an entry count.
     */
    private final int maxSize;
    private final LinkedHashMap<String, Bitmap> map;
    /**
     * Running total of sizeOf over every mapped bitmap; each put, replace, remove and eviction
     * adjusts it under the lock.
     */
    private int size;

    private int sizeOf(String key, Bitmap bitmap) {
        // Example: a bitmap with 400 row bytes and height 50 counts as 20000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public LruBitmapCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // The true flag selects access order, so both get and put move an entry to the end and the
        // first entry is the eldest.
        this.map = new LinkedHashMap<>(0, 0.75f, true);
    }

    @Override // com.mbridge.msdk.foundation.same.cache.Cache
    public final Object get(Object key) {
        return getBitmap((String) key);
    }

    @Override // com.mbridge.msdk.foundation.same.cache.Cache
    public final boolean put(Object key, Object value) {
        return putBitmap((String) key, (Bitmap) value);
    }

    private Bitmap getBitmap(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            // A lookup here also refreshes the entry's recency, even when the bitmap turns out to
            // be recycled.
            Bitmap bitmap = this.map.get(key);
            // A recycled bitmap stays mapped and counted in size but is returned as null.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            return null;
        }
    }

    private boolean putBitmap(String key, Bitmap value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        synchronized (this) {
            // The replaced value's size is subtracted below, so re-putting a key leaves only the
            // new bitmap counted.
            this.size += sizeOf(key, value);
            Bitmap previous = this.map.put(key, value);
            if (previous != null) {
                this.size -= sizeOf(key, previous);
            }
        }
        // Called outside the lock above, because trimToSize takes the lock itself on each pass.
        trimToSize(this.maxSize);
        return true;
    }

    private void trimToSize(int limit) {
        try {
            while (true) {
                synchronized (this) {
                    if (this.size < 0 || (this.map.isEmpty() && this.size != 0)) {
                        throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                    }
                    // A total equal to the limit is kept, so eviction starts only once size
                    // exceeds maxSize.
                    if (this.size <= limit || this.map.isEmpty()) {
                        return;
                    }
                    // With access ordering, the first entry is the least recently used one.
                    Map.Entry<String, Bitmap> entry = this.map.entrySet().iterator().next();
                    if (entry == null) {
                        return;
                    }
                    String key = entry.getKey();
                    Bitmap value = entry.getValue();
                    try {
                        int entrySize = sizeOf(key, value);
                        // The evicted bitmap is recycled, so any reference a caller still holds
                        // points to a recycled bitmap.
                        this.map.remove(key).recycle();
                        this.size -= entrySize;

                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override // com.mbridge.msdk.foundation.same.cache.Cache
    public final Collection<String> keySnapshot() {
        synchronized (this) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new HashSet<String>(this.map.keySet());
        }
    }

    @Override // com.mbridge.msdk.foundation.same.cache.Cache
    public final void evictAll() {
        // Every size is greater than -1, so the loop evicts until the map is empty.
        trimToSize(-1);
    }

    @Override // com.mbridge.msdk.foundation.same.cache.Cache
    public final void remove(Object object) {
        String key = (String) object;
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            Bitmap removed = this.map.remove(key);
            if (removed != null) {
                // Unlike eviction, an explicit remove does not recycle the bitmap.
                this.size -= sizeOf(key, removed);
            }
        }
    }

    @Override // java.lang.Object
    public final synchronized String toString() {
        return String.format("LruCache[maxSize=%d]", this.maxSize);
    }

    /**
     * Generic cast with erasure lets the original throwable propagate as-is, without being
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
