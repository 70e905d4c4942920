// Stand-in for Google Play services' Task: an already finished result or failure.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * A failed task gives null; Play services throws.
     */
    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
