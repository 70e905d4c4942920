/*
 * Failure details; code is the HTTP or envelope status, or null.
 */
package com.zenletia.sdk.base.http;

public class RequestError {
    public Integer code;
    public String body;
    public Throwable cause;
    public String message;
}
