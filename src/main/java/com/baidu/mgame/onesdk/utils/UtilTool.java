/*
 * Static helpers that each take a Context: a persistent device id, MD5 hex digests, this package's
 * version data, checks for whether other packages are installed, fen-to-yuan conversion, network
 * state, screen size and string storage. The storage pair at the end writes to one private
 * preferences file. That file also holds getDeviceId's fallback id and PopUpUtil's daily counters,
 * so all of them share one key space.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.UUID;

public class UtilTool {
    /**
     * Shared by the device-id fallback and any caller of savePreferencesData, including PopUpUtil.
     */
    private static final String SP_NAME = "onesdk_data";
    private static final String DEVICE_ID_KEY = "deviceId";

    /**
     * 设备id：ANDROID_ID，取不到时用保存在本地的UUID
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is empty or null, a random UUID without dashes (32 hex characters) is
        // made once and stored. Later calls then return that same value until the app's data is
        // cleared.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getPreferencesData(context, DEVICE_ID_KEY);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                savePreferencesData(context, DEVICE_ID_KEY, deviceId);
            }
        }
        return deviceId;
    }

    public static String getMid(Context context) {
        return getDeviceId(context);
    }

    public static String getMD5Str(String str) {
        if (str == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, so a byte
                // of -1 prints "ff" and the full digest is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A failure of the algorithm lookup or the encoding gives the same empty string as
            // null input.
            e.printStackTrace();
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Null is returned only when the package manager does not know this app's own package
            // name; both version getters turn that into "".
            return null;
        }
    }

    public static String getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Installation is judged only by whether the package manager resolves the name, and
            // NameNotFoundException means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isQQInstall(Context context) {
        return isAppInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * 分转元，如 "600" 为 "6.00"
     */
    public static String fromFenToYuan(String fen) {
        try {
            // The value is shifted two decimal places and then rounded half-up to two places:
            // "600" gives "6.00", "5" gives "0.05" and "1234.567" gives "12.35". Input that is not
            // a number, such as "abc", is returned unchanged.
            return new BigDecimal(fen).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return fen;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null covers both a missing connectivity service and no active network, and the three
        // checks below treat either as false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // isAvailable only says that connectivity is possible, so it can be true before a
        // connection has been made; isNetworkConnected is the stricter test.
        return info != null && info.isAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Wi-Fi is reported only when the active network is both connected and of Wi-Fi type; a
        // connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 屏幕尺寸 {宽, 高}
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // These values come from the current display metrics, so width and height swap when the
        // orientation changes.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getPreferencesData(Context context, String key) {
        // A key that was never saved reads back as "", which callers test for with isEmpty.
        return getPreferences(context).getString(key, "");
    }

    public static void savePreferencesData(Context context, String key, String value) {
        // apply writes to disk in the background, but a later read in the same process sees the
        // new value at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
