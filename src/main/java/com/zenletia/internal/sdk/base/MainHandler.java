package com.zenletia.internal.sdk.base;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    /**
     * A Handler on the main looper.
     */
    public static Handler getHandler() {
        // A new Handler on each call; all of them post to the main thread.
        return new Handler(Looper.getMainLooper());
    }
}
