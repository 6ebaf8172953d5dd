/*
 * Counts activity starts and stops across the whole process to tell whether any activity is
 * visible.
 */
package com.baidu.mgame.onesdk.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 统计已启动与已停止的Activity数量，判断应用是否在前台
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so isApplicationVisible works without the registered instance; both counts only
     * grow.
     */
    private static int started;
    private static int stopped;

    public static boolean isApplicationVisible() {
        // True while more activities have started than stopped. Example: A starts, B starts, A
        // stops gives 2 > 1, so the app is still visible.
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
