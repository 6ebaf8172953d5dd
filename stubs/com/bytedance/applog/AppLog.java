// Stand-in for the analytics SDK's main class: not the SDK, it only logs what this plug-in calls.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppLog {
    private static final String TAG = "AppLog";

    /**
     * Every method here only writes to the Android log; unlike the real SDK, nothing is collected
     * or uploaded.
     */
    public static void init(Context context, InitConfig config, Activity activity) {
        Log.i(TAG, "init(" + context + ", " + config + ", " + activity + ")");
    }

    public static void setEncryptAndCompress(boolean enable) {
        Log.i(TAG, "setEncryptAndCompress(" + enable + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity + ")");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause(" + activity + ")");
    }

    public static void onEventV3(String event, Bundle params) {
        StringBuilder values = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (values.length() > 0) {
                    values.append(", ");
                }
                values.append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "onEventV3(" + event + ", {" + values + "})");
    }
}
