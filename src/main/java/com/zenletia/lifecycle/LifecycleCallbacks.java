/*
 * Declares per-activity hooks for lifecycle steps, state saving, window focus, keys and motion
 * events, each receiving the ActivityRecord of the affected activity; LifecycleAdapter supplies
 * empty defaults for all of them.
 */
package com.zenletia.lifecycle;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface LifecycleCallbacks {
    void onActivityCreated(ActivityRecord record);

    void onActivityStarted(ActivityRecord record);

    void onActivityResumed(ActivityRecord record);

    void onActivityPaused(ActivityRecord record);

    void onActivityStopped(ActivityRecord record);

    void onActivityDestroyed(ActivityRecord record);

    void onActivitySaveState(ActivityRecord record);

    void onWindowFocusChanged(ActivityRecord record, boolean hasFocus);

    /**
     * Key and motion hooks return a boolean to their caller, while the lifecycle and focus hooks
     * return nothing.
     */
    boolean onKeyDown(ActivityRecord record, KeyEvent event);

    boolean onKeyUp(ActivityRecord record, KeyEvent event);

    boolean onKeyLongPress(ActivityRecord record, KeyEvent event);

    boolean onKeyMultiple(ActivityRecord record, KeyEvent event);

    boolean onTouchDown(ActivityRecord record, MotionEvent event);

    boolean onTouchUp(ActivityRecord record, MotionEvent event);

    boolean onTouchMove(ActivityRecord record, MotionEvent event);

    boolean onTouchCancel(ActivityRecord record, MotionEvent event);

    boolean onTrackballEvent(ActivityRecord record, MotionEvent event);

    boolean onGenericMotion(ActivityRecord record, MotionEvent event);
}
