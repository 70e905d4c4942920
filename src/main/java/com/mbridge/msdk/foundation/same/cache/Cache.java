/*
 * Declares a keyed cache with lookup, insertion, a key snapshot, single removal and full eviction.
 */
package com.mbridge.msdk.foundation.same.cache;

import java.util.Collection;

/**
 * A keyed cache.
 */
public interface Cache {
    Object get(Object key);

    boolean put(Object key, Object value);

    Collection<String> keySnapshot();

    void evictAll();

    void remove(Object key);
}
