package com.mbridge.msdk.foundation.controller;

import android.content.Context;

/**
 * Process-wide controller.
 */
public final class SdkController {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final SdkController instance = new SdkController();

    public static SdkController getInstance() {
        return instance;
    }

    /**
     * Nothing gives the controller a context, so this is null: callers start the directories
     * with DirectoryUtils.init(ctx).
     */
    public Context getContext() {
        return null;
    }
}
