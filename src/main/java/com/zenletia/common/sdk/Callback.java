package com.zenletia.common.sdk;

/**
 * Rewarded ads pass true only when rewarded or skipped by config.
 */
public interface Callback<T> {
    /**
     * Result callback
     * @param data result data
     */
    void onResult(T data);
}
