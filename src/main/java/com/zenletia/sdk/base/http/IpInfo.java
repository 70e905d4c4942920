package com.zenletia.sdk.base.http;

/**
 * The client IP lookup's result.
 */
public class IpInfo extends ParseResult {
    /**
     * Extends ParseResult, so the response text is kept alongside these fields.
     */
    public String raw;
    public String ip;
}
