// Stand-in for the Umeng analytics event class: not the SDK, it only logs what this plug-in calls.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "Umeng";

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Log.i(TAG, "onEventObject(" + context + ", " + eventId + ", " + map + ")");
    }

    public static void onKillProcess(Context context) {
        Log.i(TAG, "onKillProcess(" + context + ")");
    }
}
