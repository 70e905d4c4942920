package com.zenletia.internal.sdk.base;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Server addresses of this build: the backend stand-in on this machine
 * (com.zenletia.backend.BackendServer). The keys are empty, so EncodeUtils.decode only
 * Base64-decodes the encoded addresses.
 */
public class SdkConstants {
    /**
     * HOST and every URL below are built from this port.
     */
    public static final int PORT = 18765;
    public static final String HOST = "http://127.0.0.1:" + PORT + "/";
    /**
     * Plain text, unlike the getters below, which return Base64 text.
     */
    public static final String TIT_API_URL = HOST + "tit/api";

    /** Config request URL without its "api" suffix. */
    public static String getBaseUrl() {
        // Base64 without line breaks; EncodeUtils.decode turns it back into the URL.
        return encode(HOST);
    }

    public static String getUploadLogUrl() {
        return encode(HOST + "log/error");
    }

    public static String getUploadUrgentUrl() {
        return encode(HOST + "log/urgent");
    }

    public static String getAKey() {
        return "";
    }

    public static String getBKey() {
        return "";
    }

    private static String encode(String url) {
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
