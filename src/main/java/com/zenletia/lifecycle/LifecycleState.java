/*
 * Lifecycle phases an ActivityRecord can hold, starting at NONE.
 */
package com.zenletia.lifecycle;

/**
 * 模拟Activity生命周期的状态
 */
public enum LifecycleState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
