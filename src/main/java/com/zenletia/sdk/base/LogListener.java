package com.zenletia.sdk.base;

public interface LogListener {

    void onInitSuccess(boolean fromLocalConfig);

    /**
     * Reports a failed init with its cause, if any, and a message.
     */
    void onInitFailed(Throwable error, String message);
}
