package com.zenletia.sdk.base.bean;

/**
 * A cached API response, found by mainKey, extKey and assetName together.
 */
public class HttpApiCache {
    /**
     * The row id, which the database assigns on insert.
     */
    public long id;
    public String mainKey;
    public String extKey;
    public String assetName;
    public int version;
    public String data;
    public long creTime;
    public long modTime;
}
