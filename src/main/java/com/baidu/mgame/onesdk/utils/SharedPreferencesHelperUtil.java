/*
 * A lazily created singleton over one private preferences file, separate from UtilTool's file. It
 * offers int and string reads with caller-supplied defaults, and it writes with apply.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 防沉迷数据的本地存储
 */
public class SharedPreferencesHelperUtil {
    private static final String SP_NAME = "onesdk_addiction";
    private static SharedPreferencesHelperUtil mInstance;
    private final SharedPreferences mSp;

    private SharedPreferencesHelperUtil(Context context) {
        // Using the application context keeps the singleton from holding on to the Activity that
        // may have been passed in.
        mSp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; on every later call
     * the context argument is ignored.
     */
    public static synchronized SharedPreferencesHelperUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPreferencesHelperUtil(context);
        }
        return mInstance;
    }

    public void putIntValue(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public int getIntValue(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void putStringValue(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defValue) {
        return mSp.getString(key, defValue);
    }
}
