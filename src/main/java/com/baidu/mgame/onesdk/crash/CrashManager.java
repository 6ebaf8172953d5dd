/*
 * Static entry point for crash reporting. The first init with a non-null context installs
 * CrashHandler. When the network is up, and on Wi-Fi because IS_WIFI_ONLY is true, it also starts
 * uploading the cached crash log. Config forwards the report ids to CrashHandler.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;

import com.baidu.mgame.onesdk.utils.UtilTool;

public class CrashManager {
	private static final String TAG = CrashManager.class.getName();
	private static final boolean IS_WIFI_ONLY = true;

	private static Context mContext;
	private static boolean isInit = false;

	/**
	 * 注册崩溃处理，并在WiFi连接时上传缓存的崩溃日志
	 */
	public static void init(Context context) {
		if (context == null) {
			return;
		}
		if (isInit) {
			return;
		}
		// The flag is set before any other work, so a call that stops at the network checks still
		// counts as done. Later calls never retry the upload.
		isInit = true;

		mContext = context;

		CrashHandler.getInstance(mContext).init();
		
		if (!UtilTool.isNetworkConnected(mContext)) {
			return;
		}

		if (IS_WIFI_ONLY) {
			if (!UtilTool.isWifiConnected(mContext)) {
				return;
			}
		}

		UploadCrashManager.getInstance(mContext).uploadLogFile();
	}

	public static void Config(String uid, String key){
		CrashHandler.Config(uid, key);
	}
}
