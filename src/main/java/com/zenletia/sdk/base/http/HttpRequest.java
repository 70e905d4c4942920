/*
 * Builds and runs one HTTP request over HttpURLConnection, configured through chained setters.
 * execute runs on the calling thread and returns either an HttpResponse or a RequestError.
 * executeAsync runs execute through the TaskExecutor and posts the outcome back to the callback.
 * With a body wrapper enabled, the response must be JSON carrying status, msg and data, and only
 * status 200 counts as success. When caching is enabled, each freshly parsed success is saved
 * through CachedLoader. A later failure then returns that cached response with the error attached.
 */
package com.zenletia.sdk.base.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.zenletia.sdk.base.log.JsonWrapper;
import com.zenletia.sdk.base.log.Logger2;
import com.zenletia.sdk.base.log.StreamUtils;
import com.zenletia.sdk.base.log.UrlParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest {
    public TaskExecutor executor;
    public RequestCallback callback;
    public Context appContext;
    public Map<String, String> params = new HashMap<>();
    public String method;
    public String url;
    /**
     * Device parameters are merged only when there is no explicit body or the method is GET.
     */
    public boolean addCommonParams = true;
    /**
     * Signing runs after the common parameters are merged, so they are covered by it.
     */
    public boolean signRequest = true;
    public byte[] body;
    public String contentType;
    /**
     * Milliseconds; both timeouts are cast to int when applied to the connection.
     */
    public long readTimeout = 5000;
    public long connectTimeout = 5000;
    /**
     * When true, a JSON body is read as a status/msg/data envelope rather than returned as is.
     */
    public boolean wrapResponse = true;
    public Logger2 logger = new Logger2("HttpApi");
    /**
     * Marks the request as used; a second execute throws IllegalStateException.
     */
    public boolean started;
    /**
     * Result of the first cache lookup, kept so that the database is read at most once per
     * request.
     */
    public ParseResult cachedResponse;
    public ResponseParser parser;
    public CachedLoader cachedLoader;
    public String cacheTag;
    public List<String> headers;
    public String headerString;
    /**
     * Built once as method, space, url, e.g. "GET u"; changing url or method afterwards does not
     * change it.
     */
    public String cacheKey;
    public boolean cacheEnabled;
    /**
     * When set, execute returns this error without touching the network.
     */
    public RequestError cachedResult;
    /**
     * Snapshot of what was sent, refilled with the final URL and content type once they are known.
     */
    public RequestInfo requestInfo;

    public HttpRequest(Context context, TaskExecutor executor, CachedLoader cachedLoader) {
        this.appContext = context;
        this.executor = executor;
        this.cachedLoader = cachedLoader;
    }

    /**
     * Delivered through the executor's post; the callback is read when the task runs, so a null
     * callback drops the result.
     */
    private void notifyError(final RequestError error) {
        this.executor.post(new Runnable() {
            @Override
            public void run() {
                if (HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onError(HttpRequest.this, error);
                }
            }
        });
    }

    private void notifyCallback(final HttpResponse response) {
        this.executor.post(new Runnable() {
            @Override
            public void run() {
                if (HttpRequest.this.callback != null) {
                    HttpRequest.this.callback.onSuccess(HttpRequest.this, response);
                }
            }
        });
    }

    private String buildCacheKey() {
        if (this.cacheKey == null) {
            this.cacheKey = this.method + " " + this.url;
        }

        return this.cacheKey;
    }

    private String buildHeaderString() {
        // Stays null when there are no headers; otherwise it is built once.
        if (this.headerString == null && this.headers != null && this.headers.size() > 0) {
            StringBuilder buffer = new StringBuilder();
            // Empty entries are skipped and each kept header gets a trailing space, e.g. ["A", "",
            // "B"] gives "A B ".
            for (String header : this.headers) {
                if (!TextUtils.isEmpty(header)) {
                    buffer.append(header);
                    buffer.append(" ");
                }
            }

            this.headerString = buffer.toString();
        }

        return this.headerString;
    }

    public HttpRequest get() {
        return this.setMethod("GET");
    }

    public HttpRequest post() {
        return this.setMethod("POST");
    }

    public HttpRequest jsonBody(String jsonString) {
        // A null string still sets an empty, non-null body, so parameters are neither form-encoded
        // nor merged with device parameters.
        return this.setBody(jsonString == null ? new byte[0] : jsonString.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    public HttpRequest setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public HttpRequest setCacheTag(String cacheTag) {
        this.cacheTag = cacheTag;
        return this;
    }

    public HttpRequest setWrapResponse(boolean wrapResponse) {
        this.wrapResponse = wrapResponse;
        return this;
    }

    /**
     * Runs the request on the calling thread.
     *
     * @return an {@link HttpResponse} on success, otherwise a {@link RequestError}
     */
    public Object execute() {
        if (this.started) {
            throw new IllegalStateException("Request repeat");
        } else if (this.cachedResult != null) {
            try {
                Thread.sleep(1200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return this.cachedResult;
        } else {
            this.requestInfo = new RequestInfo();
            this.requestInfo.url = this.url;
            this.requestInfo.contentType = this.contentType;
            this.requestInfo.method = this.method;
            // Set before validation, so a request rejected for an empty url or method is still
            // used up.
            this.started = true;
            if (TextUtils.isEmpty(this.url)) {
                return this.handleException(new IllegalArgumentException("Empty url"));
            } else if (TextUtils.isEmpty(this.method)) {
                return this.handleException(new IllegalArgumentException("Empty request method"));
            } else if (this.body != null && TextUtils.isEmpty(this.contentType)) {
                return this.handleException(new IllegalArgumentException("Empty content type"));
            } else {
                String requestUrl;
                String paramsText = null;
                if (this.parser == null) {
                    // The default parser does not decode the text before parsing it as JSON.
                    this.parser = new DefaultResponseParser(false);
                }

                boolean isGet = "GET".equalsIgnoreCase(this.method);
                // An explicit body on a GET is never written, which is why GET still receives the
                // parameters.
                if (this.body == null || isGet) {
                    UrlParams.addDeviceParamsIf(this.appContext, this.addCommonParams, this.params);
                }

                if (this.signRequest) {
                    UrlParams.sign(this.params);
                }

                // GET carries the parameters in the query string; other methods keep them out of
                // the URL.
                if (isGet) {
                    try {
                        requestUrl = UrlParams.appendQuery(this.url, this.params);
                    } catch (Exception e) {
                        return this.handleException(new IllegalArgumentException("Invalid url:" + this.url, e));
                    }
                } else {
                    try {
                        requestUrl = UrlParams.appendQuery(this.url, null);
                        // without an explicit body the params are sent form-encoded
                        if (this.body == null && !this.params.isEmpty()) {
                            // The form text is kept in paramsText so that requestInfo records the
                            // readable form rather than Base64.
                            paramsText = UrlParams.buildQuery(this.params);
                            this.body = paramsText.getBytes(StandardCharsets.UTF_8);
                            this.contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                        }
                    } catch (Exception e) {
                        return this.handleException(new IllegalArgumentException("Invalid url:" + this.url, e));
                    }
                }

                this.requestInfo.contentType = this.contentType;
                this.requestInfo.method = this.method;
                this.requestInfo.url = requestUrl;
                // requestInfo holds either the form text or the Base64 of an explicit body, never
                // both.
                if (paramsText == null) {
                    if (this.body != null) {
                        // NO_WRAP keeps the recorded body on one line.
                        this.requestInfo.encodedBody = Base64.encodeToString(this.body, Base64.NO_WRAP);
                    }
                } else {
                    this.requestInfo.paramsText = paramsText;
                }

                // Logs the url as configured; the next line logs the final URL with any query.
                this.logger.debug(String.format("%s %s", this.method, this.url));
                this.logger.debug("RequestUrl:" + requestUrl);
                this.logger.debug("Content-Type:" + this.contentType);
                if (!TextUtils.isEmpty(paramsText)) {
                    this.logger.debug("ParamsText:" + paramsText);
                }
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) (new URL(requestUrl)).openConnection();
                    connection.setConnectTimeout((int) this.connectTimeout);
                    connection.setReadTimeout((int) this.readTimeout);
                    connection.setDoInput(true);
                    connection.setRequestMethod(this.method);
                    // Redirects are followed by the connection itself, so a redirected success
                    // still arrives as 200.
                    connection.setInstanceFollowRedirects(true);
                    if (isGet) {
                        connection.setDoOutput(false);
                        // Only GET may use caches; other methods send a Content-Type header and
                        // disable caching.
                        connection.setUseCaches(true);
                    } else {
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Content-Type", this.contentType);
                    }

                    connection.connect();
                    // The body is written after connect and only for non-GET methods.
                    if (!isGet && this.body != null) {
                        output = connection.getOutputStream();
                        output.write(this.body);
                        output.flush();
                    }

                    int responseCode = connection.getResponseCode();
                    // Only 200 is read as success; any other code, including other 2xx codes, goes
                    // to the error path below.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        input = connection.getInputStream();
                        StreamUtils streamUtils = new StreamUtils();
                        String responseBody = streamUtils.readStream(input);
                        ParseResult parseResult = this.parser.parse(responseBody);
                        if (this.wrapResponse && parseResult.parsed instanceof JsonWrapper) {
                            JsonWrapper jsonObj = (JsonWrapper) parseResult.parsed;
                            // The envelope status and message come from the status and msg
                            // children of the parsed JSON.
                            Integer status = jsonObj.getChild("status").getInteger();
                            String message = jsonObj.getChild("msg").getAsString();
                            // A missing status gives an error with a null code and the raw body.
                            if (status == null) {
                                RequestError error = new RequestError();
                                error.code = null;
                                error.body = responseBody;
                                error.message = "Invalid response data";
                                error.cause = new ResponseException(error.message);
                                return this.handleError(error);
                            }

                            // Example: HTTP 200 with status 200 succeeds and exposes the data
                            // child; HTTP 200 with status 500 becomes an error with code 500 and
                            // the msg text.
                            if (status == 200) {
                                HttpResponse response = new HttpResponse();
                                response.code = status;
                                response.message = message;
                                response.data = jsonObj.getChild("data");
                                response.rawText = responseBody;
                                response.parsed = parseResult.parsed;
                                return this.handleSuccess(parseResult, response);
                            }

                            RequestError error = new RequestError();
                            error.code = status;
                            error.body = responseBody;
                            error.cause = null;
                            error.message = message;
                            return this.handleError(error);
                        } else {
                            // Without the envelope, any parse result counts as success and code
                            // stays 0.
                            HttpResponse response = new HttpResponse();
                            response.rawText = responseBody;
                            response.parsed = parseResult.parsed;
                            return this.handleSuccess(parseResult, response);
                        }
                    }

                    // Non-200 replies carry the HTTP code; the body comes from the error stream.
                    RequestError error = new RequestError();
                    error.code = responseCode;
                    try {
                        input = connection.getErrorStream();
                        error.body = new StreamUtils().readStream(input);
                    } catch (Exception e) {
                        // an unreadable error body is left empty
                        StreamUtils.closeQuietly(input);
                        input = null;
                    }

                    // If parsing the error body throws, the outer catch replaces this error with
                    // one carrying only the exception.
                    ParseResult parseResult = this.parser.parse(error.body);
                    String message = null;
                    if (this.wrapResponse && parseResult.parsed instanceof JsonWrapper) {
                        message = ((JsonWrapper) parseResult.parsed).getChild("msg").getAsString();
                    }

                    // Falls back to the HTTP reason phrase when the body has no usable msg.
                    if (TextUtils.isEmpty(message)) {
                        error.message = connection.getResponseMessage();
                    } else {
                        error.message = message;
                    }

                    return this.handleError(error);
                } catch (Exception e) {
                    // Any failure while connecting, writing, reading or parsing becomes an error
                    // that has only a cause.
                    return this.handleException(e);
                } finally {
                    // Streams are closed and the connection is dropped whether the request
                    // succeeded, failed or threw.
                    StreamUtils.closeQuietly(output);
                    StreamUtils.closeQuietly(input);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }

    public HttpRequest setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setSignRequest(boolean signRequest) {
        this.signRequest = signRequest;
        return this;
    }

    public HttpRequest setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpRequest setCallback(RequestCallback callback) {
        this.callback = callback;
        return this;
    }

    public HttpRequest setParser(ResponseParser parser) {
        this.parser = parser;
        return this;
    }

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest addParam(String key, long value) {
        // Stored as its decimal string.
        this.addParam(key, String.valueOf(value));
        return this;
    }

    public HttpRequest addParam(String key, Object value) {
        // A null value is stored as an empty string, and a repeated key replaces the earlier
        // value.
        if (value == null) {
            this.params.put(key, "");
        } else {
            this.params.put(key, value.toString());
        }

        return this;
    }

    public HttpRequest setAddCommonParams(boolean addCommonParams) {
        this.addCommonParams = addCommonParams;
        return this;
    }

    public HttpRequest setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
        return this;
    }

    public HttpRequest executeAsync() {
        // A repeated run throws inside the task, so no callback fires for it.
        this.executor.runAsync(new Runnable() {
            @Override
            public void run() {
                Object result = HttpRequest.this.execute();
                // Dispatches on the result type: HttpResponse goes to onSuccess and anything else
                // to onError.
                if (result instanceof HttpResponse) {
                    notifyCallback((HttpResponse) result);
                } else {
                    notifyError((RequestError) result);
                }

            }
        });
        return this;
    }

    public HttpResponse getCachedResponse() {
        // Reads the cache only when it is enabled, and returns null when nothing usable is stored.
        if (this.cacheEnabled) {
            try {
                ParseResult parseResult = this.loadCache();
                if (parseResult != null && !TextUtils.isEmpty(parseResult.text)) {
                    // Assumes the cached text parses to JSON; any other result throws, is caught,
                    // and gives null.
                    JsonWrapper jsonObj = (JsonWrapper) parseResult.parsed;
                    HttpResponse response = new HttpResponse();
                    response.data = jsonObj.getChild("data");
                    response.message = jsonObj.getChild("msg").getAsString();
                    // A missing status in cached data becomes 0.
                    response.code = jsonObj.getChild("status").optInt(0);
                    response.rawText = parseResult.text;
                    response.parsed = jsonObj;
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private ParseResult loadCache() {
        // Locked so that concurrent callers share a single lookup and its memoized result.
        synchronized (this) {
            if (this.cachedResponse == null && this.cacheEnabled && !TextUtils.isEmpty(this.url) && !TextUtils.isEmpty(this.method)) {
                String tag = this.buildCacheKey();
                String headerString = this.buildHeaderString();
                // The header string fills the loader's cacheTag slot and this request's cacheTag
                // field names the bundled asset.
                this.cachedResponse = this.cachedLoader.load(tag, headerString, this.cacheTag, this.parser);
            }

            return this.cachedResponse;
        }
    }

    // a cached response, if any, is returned in place of the error
    private Object handleError(RequestError requestError) {
        HttpResponse response = this.getCachedResponse();
        if (response != null) {
            response.error = requestError;
            // Passing no parse result keeps the stale cached text from being saved again.
            return this.handleSuccess(null, response);
        } else {
            StringBuilder message = new StringBuilder();
            message.append("RequestFailed:").append(requestError.body);
            this.logger.error(message.toString(), requestError.cause);
            return requestError;
        }
    }

    private Object handleException(Throwable t) {
        // Such an error has no code, body or message, so its failure log reads
        // "RequestFailed:null".
        RequestError requestError = new RequestError();
        requestError.cause = t;
        return this.handleError(requestError);
    }

    private Object handleSuccess(ParseResult parseResult, HttpResponse success) {
        // Only a freshly parsed response is saved; the key is the method-and-url key together with
        // the header string.
        if (this.cacheEnabled && parseResult != null) {
            String tag = this.buildCacheKey();
            String headerString = this.buildHeaderString();
            this.cachedLoader.save(tag, headerString, this.cacheTag, parseResult);
        }

        StringBuilder message = new StringBuilder();
        message.append("RequestSuccess:").append(success.parsed);
        this.logger.debug(message.toString());
        return success;
    }
}
