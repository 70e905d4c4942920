/*
 * Provides one SessionTracker shared process-wide, built eagerly when the class loads; its init
 * accepts a Context and stores nothing.
 */
package com.zenletia.sdk.base.tracker;

import android.content.Context;

/**
 * Started in SdkManager.preInit; nothing reads it.
 */
public class SessionTracker {
    private static final SessionTracker instance = new SessionTracker();

    public static SessionTracker getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
