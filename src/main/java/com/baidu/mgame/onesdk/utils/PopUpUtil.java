/*
 * Counts how many times each web popup is shown on each calendar day. The count is kept as a
 * decimal string in the preferences file that UtilTool manages. A push reads the count under the
 * key built from type, id and the day of its timestamp, adds one and writes the result back.
 * checkShowPopup compares today's count with the caller's limit. Because the day is part of the
 * key, each new day starts again from zero.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * H5弹窗频次控制：按类型与弹窗id记录当天的展示次数
 */
public class PopUpUtil {
    public static final String H5BEFOREPOPUP_TYPE = "h5BeforePopup";
    public static final String H5AFTERPOPUP_TYPE = "h5AfterPopup";

    /**
     * @return true--当天该弹窗的展示次数少于 frequency
     */
    public static boolean checkShowPopup(Context context, String type, int id, int frequency) {
        // Only today's key is read, so a push stamped with a time on another day falls under a
        // different key and is not counted here.
        return getShowTimes(context, type, id, System.currentTimeMillis()) < frequency;
    }

    public static void pushH5BeforePopup(Context context, int id, long time, int frequency) {
        pushPopup(context, H5BEFOREPOPUP_TYPE, id, time);
    }

    public static void pushH5AfterPopup(Context context, int id, long time, int frequency) {
        pushPopup(context, H5AFTERPOPUP_TYPE, id, time);
    }

    private static void pushPopup(Context context, String type, int id, long time) {
        UtilTool.savePreferencesData(context, getKey(type, id, time),
                String.valueOf(getShowTimes(context, type, id, time) + 1));
    }

    private static int getShowTimes(Context context, String type, int id, long time) {
        String times = UtilTool.getPreferencesData(context, getKey(type, id, time));
        // A missing key comes back from UtilTool as the empty string, which counts as zero shows.
        return times.isEmpty() ? 0 : Integer.parseInt(times);
    }

    private static String getKey(String type, int id, long time) {
        // The day is an eight-digit year, month and day string in the default time zone, so a key
        // looks like "h5BeforePopup_7_" followed by those digits.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(time));
        return type + "_" + id + "_" + day;
    }
}
