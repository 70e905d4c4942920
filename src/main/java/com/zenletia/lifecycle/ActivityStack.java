package com.zenletia.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Keeps an ActivityRecord per live activity, oldest first, linked through next/previous,
 * and passes lifecycle changes to the registered callbacks and state listeners.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    public static ActivityStack instance;

    /**
     * Copy-on-write lists let dispatch remove a once listener while iterating over them.
     */
    private final List<LifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private ActivityRecord first;
    private ActivityRecord last;
    /**
     * Kept in step with the linked records when they are added and unlinked.
     */
    private int size;

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Activities created before this call are added only when their next lifecycle callback
     * arrives.
     */
    public void init(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public int size() {
        return size;
    }

    public ActivityRecord get(int index) {
        ActivityRecord r = first;
        for (int i = 0; i < index; i++) {
            // index must be from 0 to size() - 1; beyond that the walk runs off the end.
            r = r.next;
        }
        return r;
    }

    /**
     * The most recently created live activity, or null when there is none.
     */
    public ActivityRecord getTop() {
        return last;
    }

    public void registerCallbacks(LifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    /**
     * Calls listener when an activity reaches state, at once if the top activity is in it already;
     * a once listener is called a single time.
     */
    public void registerListener(LifecycleState state, LifecycleListener listener, boolean once) {
        // Only the top activity is checked; older activities already in the state don't trigger
        // the call.
        if (last != null && last.state == state) {
            listener.onLifecycleEvent(last);
            if (once) {
                // A once listener that has already been called is never stored.
                return;
            }
        }
        listeners.add(new StateListener(state, listener, once));
    }

    /**
     * Sets the state of the activity's record (null keeps it), adding the record if it is new.
     */
    private ActivityRecord moveTo(Activity activity, LifecycleState state) {
        ActivityRecord r = first;
        // Records are found by activity identity; a new activity is appended at the end and
        // becomes the top.
        while (r != null && r.activity != activity) {
            r = r.next;
        }
        if (r == null) {
            r = new ActivityRecord(activity, 0);
            r.previous = last;
            if (last == null) {
                first = r;
            } else {
                last.next = r;
            }
            last = r;
            size++;
        }
        if (state != null) {
            // Save-state passes null, so the recorded state stays as it was.
            r.state = state;
        }
        return r;
    }

    /**
     * Moves the activity's record to the state (null keeps it), then tells the callbacks and, with a
     * state, the listeners of that state.
     */
    private ActivityRecord dispatch(Activity activity, LifecycleState state, BiConsumer<LifecycleCallbacks, ActivityRecord> call) {
        ActivityRecord r = moveTo(activity, state);
        for (LifecycleCallbacks c : callbacks) {
            // Callbacks run before the state listeners and see the record already in its new
            // state.
            call.accept(c, r);
        }
        if (state == null) {
            return r;
        }
        for (StateListener l : listeners) {
            if (l.state == r.state) {
                if (l.once) {
                    // Removed before the call, so it fires only once even if its callback leads to
                    // another dispatch.
                    listeners.remove(l);
                }
                l.listener.onLifecycleEvent(r);
            }
        }
        return r;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(activity, LifecycleState.CREATED, LifecycleCallbacks::onActivityCreated);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(activity, LifecycleState.STARTED, LifecycleCallbacks::onActivityStarted);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(activity, LifecycleState.RESUMED, LifecycleCallbacks::onActivityResumed);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(activity, LifecycleState.PAUSED, LifecycleCallbacks::onActivityPaused);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(activity, LifecycleState.STOPPED, LifecycleCallbacks::onActivityStopped);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatch(activity, null, LifecycleCallbacks::onActivitySaveState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // DESTROYED listeners still see the record before it is unlinked.
        ActivityRecord r = dispatch(activity, LifecycleState.DESTROYED, LifecycleCallbacks::onActivityDestroyed);
        // unlink the record
        if (r.previous == null) {
            // The record was the first one, so its successor becomes first.
            first = r.next;
        } else {
            r.previous.next = r.next;
        }
        if (r.next == null) {
            last = r.previous;
        } else {
            r.next.previous = r.previous;
        }
        size--;
    }

    private static class StateListener {
        final LifecycleState state;
        final LifecycleListener listener;
        final boolean once;

        StateListener(LifecycleState state, LifecycleListener listener, boolean once) {
            this.state = state;
            this.listener = listener;
            this.once = once;
        }
    }
}
