/*
 * Thin wrappers over android.util.Log; the single-argument forms use the onesdk tag.
 */
package com.baidu.mgame.onesdk.utils;

import android.util.Log;

/**
 * 日志工具，默认TAG为 onesdk
 */
public class LogUtils {
    private static final String TAG = "onesdk";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Verbose is the only level without a default-tag form.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
