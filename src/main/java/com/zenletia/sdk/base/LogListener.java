package com.zenletia.sdk.base;

public interface LogListener {

    void setDebug(boolean debug);

    /**
     * Reports a failure together with the id of the user it concerns.
     */
    void logError(Throwable error, String userId);
}
