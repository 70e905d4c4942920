package com.zenletia.sdk.base.http;

import android.content.Context;

/**
 * The request HttpRequestBuilder makes; exposes what was sent for error logs.
 */
public class SdkHttpRequest extends HttpRequest {
    public SdkHttpRequest(Context context, TaskExecutor executor, CachedLoader cachedLoader) {
        super(context, executor, cachedLoader);
    }

    /**
     * Null until the request has executed.
     */
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }
}
