/*
 * Receives a request's outcome, posted through its executor by executeAsync.
 */
package com.zenletia.sdk.base.http;

public interface RequestCallback {
    void onError(HttpRequest request, RequestError error);

    void onSuccess(HttpRequest request, HttpResponse response);
}
