/*
 * Sends the cached crash log to NConstants.CRASH_URL through NetUtil.uploadData. The cache file is
 * deleted only when the request succeeds. The volatile isRunning flag blocks a second upload while
 * one is in progress. It is cleared when there is no cache file, and in both request callbacks.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;

import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;

import java.io.File;

public class UploadCrashManager {

	private static final String TAG = UploadCrashManager.class.getName();

	private Context mContext;

	private volatile boolean isRunning = false;

	/**
	 * UploadCrashManager单例模式
	 */
	private static UploadCrashManager sInstance;

	private UploadCrashManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 获取UploadCrashManager 实例 ,单例模式
	 */
	public static synchronized UploadCrashManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UploadCrashManager(context);
		}
		return sInstance;
	}

	/**
	 * 上传Cache日志文件
	 */
	public void uploadLogFile() {
		// Returns at once while an earlier upload has not yet reported success or error.
		if (isRunning) {
			return;
		}
		isRunning = true;

		File logFile = FileStorage.getInstance(mContext).getUploadLogFile();
		if (logFile == null) {
			// The flag must be reset on this early return, or every later call would be skipped.
			isRunning = false;
			return;
		}

		NetUtil.getInstance().uploadData(mContext, NConstants.CRASH_URL,
				new NetUtil.IRequestListener() {
					@Override
					public void onRequestSuccess(BaseResult baseResult) {
						// The file is removed only after success; on error it stays in place so a
						// later CrashManager.init can send it again.
						FileStorage.getInstance(mContext).deleteUploadLogFile();
						isRunning = false;
					}

					@Override
					public void onRequestError(int responseCode,
							int baiduErrorCode, String bodyError) {
						isRunning = false;
					}
				});

	}

}
