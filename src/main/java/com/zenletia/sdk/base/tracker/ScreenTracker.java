/*
 * Provides one ScreenTracker shared process-wide, built when the class loads; its init takes a
 * Context and keeps nothing.
 */
package com.zenletia.sdk.base.tracker;

import android.content.Context;

/**
 * Started in SdkManager.preInit; nothing reads it.
 */
public class ScreenTracker {
    private static final ScreenTracker instance = new ScreenTracker();

    public static ScreenTracker getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
