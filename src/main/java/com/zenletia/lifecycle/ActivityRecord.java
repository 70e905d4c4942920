/*
 * Holds per-activity data for the lifecycle package: the activity, its LifecycleState starting at
 * NONE, a host, optional object slots, and links to neighbouring records.
 */
package com.zenletia.lifecycle;

import android.app.Activity;

import com.zenletia.app.base.LifecycleHost;

public class ActivityRecord {
    public LifecycleState state = LifecycleState.NONE;
    public Activity activity;

    public LifecycleHost host;
    public Object[] slots;
    public ActivityRecord next;
    public ActivityRecord previous;

    public ActivityRecord(Activity activity, int slotSize) {
        this.activity = activity;

        // slots stays null when slotSize is zero or negative, so readers must check it before
        // indexing.
        if(slotSize > 0) {
            slots = new Object[slotSize];
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public LifecycleState getState() {
        return state;
    }
}
