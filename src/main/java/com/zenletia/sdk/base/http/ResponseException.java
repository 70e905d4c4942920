/*
 * Cause attached when a wrapped response lacks a status field.
 */
package com.zenletia.sdk.base.http;

public class ResponseException extends Exception {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }
}
