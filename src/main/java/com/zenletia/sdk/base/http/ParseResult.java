package com.zenletia.sdk.base.http;

/**
 * A parsed response; the text is what gets cached.
 */
public class ParseResult {
    public Object parsed;
    public String text;
    public long cacheTime;
}
