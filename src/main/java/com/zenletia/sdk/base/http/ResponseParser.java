/*
 * Turns response or cached text into a ParseResult for HttpRequest and CachedLoader.
 */
package com.zenletia.sdk.base.http;

public interface ResponseParser {
    ParseResult parse(String text);
}
