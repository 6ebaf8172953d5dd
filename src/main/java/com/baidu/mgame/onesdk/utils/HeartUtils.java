/*
 * AddictionUtils variant whose startAntiAddiction uses the heart_running code, with its own
 * instance kept apart from the parent's.
 */
package com.baidu.mgame.onesdk.utils;

/**
 * 旧版心跳：AddictionHandler 延时后按周期发送 heart_running 消息
 */
public class HeartUtils extends AddictionUtils {
    private static HeartUtils mInstance;

    private HeartUtils() {
        super("heart_running");
    }

    public static synchronized HeartUtils getInstance() {
        if (mInstance == null) {
            mInstance = new HeartUtils();
        }
        return mInstance;
    }
}
