/*
 * Wraps android.util.Log with one method per level, each with and without a Throwable, and builds
 * log tags from class names. Every call passes straight through to Log with no level filtering of
 * its own.
 */
package com.melverex.util;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        // The tag is the class's simple name, unchanged, because makeLogTag(String) returns its
        // argument as is.
        return makeLogTag(cls.getSimpleName());
    }

    public static String makeLogTag(String str) {
        return str;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGD(String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGI(String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGV(String tag, String message, Throwable cause) {
        Log.v(tag, message, cause);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }
}
