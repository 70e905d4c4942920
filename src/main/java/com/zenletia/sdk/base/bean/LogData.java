package com.zenletia.sdk.base.bean;

/**
 * A stored log row: its JSON content and numeric level.
 */
public class LogData {
    public long id;
    public String content;
    /**
     * Stored as INTEGER, so a query can filter it with a comparison Condition.
     */
    public int level;
    public long creTime;
    public long modTime;
}
