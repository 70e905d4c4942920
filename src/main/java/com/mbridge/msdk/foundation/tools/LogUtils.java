/*
 * Writes an error message and its throwable to the Android log.
 */
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public final class LogUtils {
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
