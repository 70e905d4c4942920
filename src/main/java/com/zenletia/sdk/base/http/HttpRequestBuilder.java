/*
 * Holds one app context, one TaskExecutor and one CachedLoader and hands them to every request it
 * creates. Requests made before init receive null for all three.
 */
package com.zenletia.sdk.base.http;

import android.content.Context;

/**
 * Makes the SDK's requests; init must run first (SdkManager.preInit).
 */
public class HttpRequestBuilder {
    private static HttpRequestBuilder instance;
    private Context appContext;
    private TaskExecutor executor;
    private CachedLoader cachedLoader;

    public static synchronized HttpRequestBuilder getInstance() {
        if (instance == null) {
            instance = new HttpRequestBuilder();
        }
        return instance;
    }

    /**
     * A repeated init replaces the executor and loader only for later requests; requests already
     * made keep the ones they were built with.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        executor = new TaskExecutor();
        cachedLoader = new CachedLoader(appContext);
    }

    public SdkHttpRequest newRequest() {
        return new SdkHttpRequest(appContext, executor, cachedLoader);
    }
}
