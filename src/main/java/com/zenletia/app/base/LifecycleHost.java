package com.zenletia.app.base;

/**
 * Type of ActivityRecord.host; nothing implements or calls it.
 */
public interface LifecycleHost {
}
