/*
 * Starts and stops the shared AddictionHandler timer on the main looper. A start cancels any
 * running timer, waits the handler's delay, runs its getHttp, and tags the timer with a type code.
 * getInstance holds a start_net_game instance, and subclasses supply other codes.
 */
package com.baidu.mgame.onesdk.utils;

import android.os.Looper;

import com.baidu.mgame.onesdk.certification.AddictionHandler;

/**
 * 网游防沉迷计时：AddictionHandler 延时后按周期发送 start_net_game 消息
 */
public class AddictionUtils {
    private static AddictionUtils mInstance;
    private final String mTypeCode;

    /**
     * Package-private, so only classes in this package, such as HeartUtils, choose the code.
     */
    AddictionUtils(String typeCode) {
        mTypeCode = typeCode;
    }

    public static synchronized AddictionUtils getInstance() {
        if (mInstance == null) {
            mInstance = new AddictionUtils("start_net_game");
        }
        return mInstance;
    }

    public void startAntiAddiction() {
        startAntiAddiction(mTypeCode);
    }

    /**
     * 延时 AddictionHandler.getDelayTime() 后执行 getHttp，之后按周期发送 typeCode 消息；只保留一个计时
     */
    public static void startAntiAddiction(String typeCode) {
        final AddictionHandler handler = AddictionHandler.getInstance(Looper.getMainLooper());
        // Cancels the previous timer, whatever its type code, so only one runs.
        handler.stopHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.getHttp();
            }
        }, AddictionHandler.getDelayTime(), typeCode);
    }

    public void stopAntiAddiction() {
        // Stops any running timer, not only one started with this instance's code.
        AddictionHandler.getInstance(Looper.getMainLooper()).stopHandler();
    }
}
