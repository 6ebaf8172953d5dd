/*
 * Lazily created single instance that wraps the analytics library. initUmeng configures it, and
 * the other methods send named login, order and pay_success events with the caller's map.
 */
package com.baidu.mgame.onesdk.model;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

/**
 * 友盟统计
 */
public class UmengModel {
    private static UmengModel mInstance;

    public static synchronized UmengModel getInstance() {
        if (mInstance == null) {
            mInstance = new UmengModel();
        }
        return mInstance;
    }

    private UmengModel() {
    }

    public void initUmeng(Activity activity, String appKey, String channel, boolean debug) {
        // Logging is set before init, so output from init itself follows the debug flag.
        UMConfigure.setLogEnabled(debug);
        // Uses the phone device type with no push secret.
        UMConfigure.init(activity, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public void setMonitorLogin(Activity activity, Map<String, Object> map) {
        MobclickAgent.onEventObject(activity, "login", map);
    }

    public void setMonitorOrder(Activity activity, Map<String, Object> map) {
        MobclickAgent.onEventObject(activity, "order", map);
    }

    public void setMonitorPaySuccess(Activity activity, Map<String, Object> map) {
        MobclickAgent.onEventObject(activity, "pay_success", map);
    }

    public void setKillProcess(Activity activity) {
        // Lets the library save its data before the process is killed.
        MobclickAgent.onKillProcess(activity);
    }
}
