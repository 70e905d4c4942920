package com.zenletia.lifecycle;

/**
 * Gets a single notification per lifecycle change; the new state is read from the record.
 */
public interface LifecycleListener {
    /**
     * 生命周期事件通知
     *
     * @param r 对应的Activity属性对象，可以通过getState()获取当前生命周期
     */
    void onLifecycleEvent(ActivityRecord r);
}
