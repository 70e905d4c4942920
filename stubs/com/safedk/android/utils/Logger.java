// Stand-in for SafeDK's Logger: accepts the call, nothing more.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
    }
}
