package com.mbridge.msdk.foundation.same.task;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A task with its own id. run() reports RUNNING, then FINISH, or CANCEL once cancel() was called.
 */
public abstract class Task2 implements Runnable {
    private static final AtomicLong lastId = new AtomicLong();

    /**
     * Ids start at 1 and stay unique across threads, because the counter is atomic.
     */
    public final long taskId = lastId.incrementAndGet();

    /**
     * Set from within this package; when null, state changes go unreported.
     */
    TaskListener listener;

    private volatile boolean cancelled;

    public enum TaskState {
        RUNNING, CANCEL, FINISH
    }

    public interface TaskListener {
        void onStateChanged(TaskState state);
    }

    /**
     * The work itself. It is skipped when the task is cancelled before it starts.
     */
    public abstract void runTask();

    @Override
    public final void run() {
        if (!cancelled) {
            setState(TaskState.RUNNING);
        }
        // Checked again so a cancel between the RUNNING report and the work still skips runTask.
        if (!cancelled) {
            runTask();
        }
        // Always reported, even when cancelled before start, so the listener hears a final state.
        setState(cancelled ? TaskState.CANCEL : TaskState.FINISH);
    }

    /**
     * Marks the task cancelled. The listener hears CANCEL from run().
     */
    public void cancel() {
        cancelled = true;
    }

    private void setState(TaskState state) {
        // Read once, so the null check and the call see the same listener.
        TaskListener current = listener;
        if (current != null) {
            current.onStateChanged(state);
        }
    }
}
