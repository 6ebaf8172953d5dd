// Stand-in for the Umeng analytics setup class: not the SDK, it only logs what this plug-in calls.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "Umeng";

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled(" + enabled + ")");
    }

    public static void init(Context context, String appKey, String channel, int deviceType,
            String pushSecret) {
        Log.i(TAG, "init(" + context + ", " + appKey + ", " + channel + ", " + deviceType + ", "
                + pushSecret + ")");
    }
}
