/*
 * Record of what execute sent: final URL, form text or Base64 body.
 */
package com.zenletia.sdk.base.http;

public class RequestInfo {
    public String method;
    public String url;
    public String paramsText;
    public String encodedBody;
    public String contentType;
}
