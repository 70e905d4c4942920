/*
 * Result of a request; error is set when cached data replaced a failure.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.log.JsonWrapper;

public class HttpResponse {
    public JsonWrapper data;
    public int code;
    public String message;
    public RequestError error;
    public String rawText;
    public Object parsed;
}
