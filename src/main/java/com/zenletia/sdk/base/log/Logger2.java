/*
 * Wrapper over android.util.Log that prefixes tags and handles long messages. The static enabled
 * flag and print mode apply to every instance, and an instance only carries a tag built by
 * buildTag. Each call goes through the error, debug or warn LogPrinter: printLog applies the print
 * mode, then print writes to the matching Log method.
 */
package com.zenletia.sdk.base.log;

import android.text.TextUtils;

public class Logger2 {
    // Print mode: 0 prints as is, 1 splits long messages, 2 shortens long messages
    private static int level = 1;
    /**
     * Switch checked by logError, logDebug and logWarn; when it is false nothing is printed.
     */
    private static boolean enabled = true;

    /**
     * An empty message with a Throwable is replaced by an empty string so the stack trace still
     * prints. An empty message with no Throwable prints nothing. The debug and warn printers
     * follow the same rule.
     */
    private static final LogPrinter errorPrinter = new LogPrinter() {
        @Override
        void print(String tag, String msg, Throwable tr) {
            if (TextUtils.isEmpty(msg)) {
                if (tr == null) {
                    return;
                }
                msg = "";
            }

            android.util.Log.e(tag, msg, tr);
        }
    };

    private static final LogPrinter debugPrinter = new LogPrinter() {
        @Override
        void print(String tag, String msg, Throwable tr) {
            if (TextUtils.isEmpty(msg)) {
                if (tr == null) {
                    return;
                }
                msg = "";
            }

           android.util.Log.d(tag, msg, tr);
        }
    };

    private static final LogPrinter warnPrinter = new LogPrinter() {
        @Override
        void print(String tag, String msg, Throwable tr) {
            if (TextUtils.isEmpty(msg)) {
                if (tr == null) {
                    return;
                }
                msg = "";
            }

            android.util.Log.w(tag, msg, tr);
        }
    };

    private String tag;

    /**
     * A null or empty tag gives the bare prefix ZenletiaSdk, and "LogManager" gives
     * ZenletiaSdk.LogManager.
     */
    public Logger2(String tag) {
        if (TextUtils.isEmpty(tag))
            this.tag = buildTag();
        else
            this.tag = buildTag(tag);
    }

    public Logger2() {
        this(null);
    }

    /**
     * Appends each name after the prefix with a dot, so buildTag("a", "b") gives ZenletiaSdk.a.b.
     */
    public static String buildTag(String... names) {
        StringBuilder sb = new StringBuilder();
        sb.append("ZenletiaSdk");
        if (names != null && names.length > 0) {
            for (String name : names)
                sb.append('.').append(name);
        }
        return sb.toString();
    }

    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }

    /**
     * Values other than 0, 1 or 2 make printLog print nothing.
     */
    public static void setLevel(int level) {
        Logger2.level = level;
    }

    public static void logError(String tag, String msg, Throwable tr) {
        if (enabled) {
            errorPrinter.printLog(level, tag, msg, tr);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            debugPrinter.printLog(level, tag, msg, null);
        }
    }

    public static void logWarn(String tag, String msg, Throwable tr) {
        if (enabled) {
            warnPrinter.printLog(level, tag, msg, tr);
        }
    }

    public void error(String msg) {
        logError(tag, msg, null);
    }

    public void error(String msg, Throwable tr) {
        logError(tag, msg, tr);
    }

    public String getTag() {
        return tag;
    }

    public void debug(String msg) {
        logDebug(tag, msg);
    }

    public void warn(String msg, Throwable tr) {
        logWarn(tag, msg, tr);
    }

    private static abstract class LogPrinter {
        public void printLog(int level, String tag, String msg, Throwable tr) {
            switch (level) {
                case 0:
                    print(tag, msg, tr);
                    break;
                case 2:
                    // Messages over 512 characters keep their first and last 253 characters joined
                    // by " ... ". A 1000-character message therefore becomes 253 + 5 + 253 = 511
                    // characters.
                    if (!TextUtils.isEmpty(msg) && msg.length() > 512) {
                        final int showLen = 253;
                        StringBuilder sb = new StringBuilder();
                        sb.append(msg, 0, showLen);
                        sb.append(" ... ");
                        sb.append(msg, msg.length() - showLen, msg.length());
                        print(tag, sb.toString(), tr);
                    } else {
                        print(tag, msg, tr);
                    }
                    break;
                case 1:
                    // Messages over 512 characters print in 220-character pieces without the
                    // Throwable, so 600 characters print as 220, 220 and 160. The Throwable then
                    // prints on its own in a final call, which outputs nothing when it is null.
                    if (!TextUtils.isEmpty(msg) && msg.length() > 512) {
                        final int split = 220;
                        for (int i = 0; i < msg.length(); ) {
                            int end = i + Math.min(split, msg.length() - i);
                            String s = msg.substring(i, end);
                            print(tag, s, null);
                            i = end;
                        }
                        print(tag, null, tr);
                    } else {
                        print(tag, msg, tr);
                    }
                    break;
                default:
            }
        }

        abstract void print(String tag, String msg, Throwable tr);
    }
}
