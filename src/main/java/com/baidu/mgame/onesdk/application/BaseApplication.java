/*
 * Application base class. At process start it registers the activity counter behind
 * MyLifecycleHandler.isApplicationVisible, records that onCreate ran, and sets up crash handling.
 */
package com.baidu.mgame.onesdk.application;

import android.app.Application;

import com.baidu.mgame.onesdk.crash.CrashManager;
import com.baidu.mgame.onesdk.utils.CheckTool;

/**
 * SDK的Application基类：跟踪前后台、记录接入状态并注册崩溃处理
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        CheckTool.saveApplicationCalledState();
        CrashManager.init(this);
    }
}
