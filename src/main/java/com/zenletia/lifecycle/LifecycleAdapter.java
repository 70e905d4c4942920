/*
 * Gives every LifecycleCallbacks method a default that does nothing, so a listener overrides only
 * the hooks it needs. FacebookLogin, for example, overrides just the created and started hooks.
 */
package com.zenletia.lifecycle;

import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class LifecycleAdapter implements LifecycleCallbacks {

    /**
     * The lifecycle, save-state and focus defaults ignore the record they receive.
     */
    @Override
    public void onActivityCreated(ActivityRecord record) {
    }

    @Override
    public void onActivityStarted(ActivityRecord record) {
    }

    @Override
    public void onActivityResumed(ActivityRecord record) {
    }

    @Override
    public void onActivityPaused(ActivityRecord record) {
    }

    @Override
    public void onActivityStopped(ActivityRecord record) {
    }

    @Override
    public void onActivityDestroyed(ActivityRecord record) {
    }

    @Override
    public void onActivitySaveState(ActivityRecord record) {
    }

    @Override
    public void onWindowFocusChanged(ActivityRecord record, boolean hasFocus) {
    }

    /**
     * Each key, touch, trackball and generic-motion default returns false and ignores its event,
     * so every boolean hook left unoverridden gives the same answer.
     */
    @Override
    public boolean onKeyDown(ActivityRecord record, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(ActivityRecord record, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(ActivityRecord record, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(ActivityRecord record, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchDown(ActivityRecord record, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchUp(ActivityRecord record, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchMove(ActivityRecord record, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchCancel(ActivityRecord record, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTrackballEvent(ActivityRecord record, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onGenericMotion(ActivityRecord record, MotionEvent event) {
        return false;
    }
}
