/*
 * Application subclass that installs MultiDex as soon as the base context attaches and resets the
 * static oaid when the app is created.
 */
package com.bridetra.sopplugins;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.baidu.mgame.onesdk.application.OneApplication;

public class ChannelApplication extends OneApplication {

    private static final String TAG = "ChannelApplication";

    /**
     * MainActivity.InitAction reads this when it initialises the channel SDK.
     */
    public static String oaid ;
    @Override
    public void onCreate() {
        super.onCreate();
        oaid="";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ///!! 添加MultiDex支持
        MultiDex.install(this);
    }
}
