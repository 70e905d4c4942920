/*
 * Checks that LruBitmapCache counts bitmap bytes, evicts and recycles the least recently used
 * entry, and leaves removed bitmaps alone.
 */
package com.mbridge.msdk.foundation.same.cache;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.zenletia.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class LruBitmapCacheTest extends AppTest {
    /** 10x10 ARGB_8888: 400 bytes. */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndRecyclesEvicted() {
        // 1200 bytes hold exactly three 400-byte bitmaps.
        LruBitmapCache cache = new LruBitmapCache(1200);
        Bitmap a = bitmap(), b = bitmap(), c = bitmap(), d = bitmap();
        cache.put("a", a);
        cache.put("b", b);
        cache.put("c", c);
        // Reading a makes it the most recent, so the fourth put evicts b instead.
        assertSame(a, cache.get("a"));
        cache.put("d", d);
        assertTrue(b.isRecycled());
        assertNull(cache.get("b"));
        assertEquals(new HashSet<>(Arrays.asList("a", "c", "d")), cache.keySnapshot());

        cache.remove("a");
        assertNull(cache.get("a"));
        // remove drops the entry without recycling its bitmap.
        assertFalse(a.isRecycled());
        Collection<String> snapshot = cache.keySnapshot();
        cache.evictAll();
        assertTrue(c.isRecycled() && d.isRecycled());
        assertTrue(cache.keySnapshot().isEmpty());
        // The earlier snapshot still holds c and d, so keySnapshot returns a copy.
        assertEquals(2, snapshot.size());
    }

    @Test
    public void replacingAndRemovingKeepTheSizeAndARecycledBitmapMisses() {
        LruBitmapCache cache = new LruBitmapCache(1200);
        Bitmap a = bitmap();
        cache.put("a", bitmap());
        // Size trace: 400, a replaced 400, b 800, b removed 400, c 800, a replaced 800, d 1200;
        // nothing is evicted, which leaves a, c and d.
        cache.put("a", bitmap());
        cache.put("b", bitmap());
        cache.remove("b");
        cache.put("c", bitmap());
        cache.put("a", a);
        cache.put("d", bitmap());
        assertEquals(3, cache.keySnapshot().size());
        a.recycle();
        // A recycled bitmap is treated as a miss.
        assertNull(cache.get("a"));
    }
}
