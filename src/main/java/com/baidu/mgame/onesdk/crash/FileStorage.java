/*
 * Manages one crash cache file in the app's internal files directory, named
 * UtilTool.getMid(mContext) plus ".log". Each method rebuilds this name, so they all point at the
 * same file only while getMid returns the same value. CrashHandler appends records through
 * saveCrash2Cache. UploadCrashManager asks for the file with getUploadLogFile and removes it with
 * deleteUploadLogFile after a successful upload.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;

import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 文件保存工具类，用于保存日志信息
 * 
 */
public class FileStorage {
	private static final String TAG = FileStorage.class.getName();
	public static final String LOG_SUFFIX = ".log";
	private static final String CHARSET = "UTF-8";

	/**
	 * FileStorage单例模式
	 */
	private static FileStorage sInstance;

	private Context mContext;

	private FileStorage(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 获取FileStorage实例 ,单例模式
	 */
	public static synchronized FileStorage getInstance(Context context) {
		if (context == null) {
			LogUtils.e(TAG, "Context is null");
			return null;
		}

		if (sInstance == null) {
			sInstance = new FileStorage(context);
		}

		return sInstance;
	}

	/**
	 * 获取存储在应用文件目录中的日志上传文件
	 * 
	 * @return 文件不存在时返回null
	 */
	public File getUploadLogFile() {
		String logFileName = UtilTool.getMid(mContext) + LOG_SUFFIX;
		File file = new File(mContext.getFilesDir(), logFileName);
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 删除存储在应用文件目录中的日志上传文件
	 * 
	 * @return true:成功 false:失败
	 */
	public boolean deleteUploadLogFile() {
		String logFileName = UtilTool.getMid(mContext) + LOG_SUFFIX;
		File file = new File(mContext.getFilesDir(), logFileName);
		// File.delete returns false when the file is already gone, as well as when removal fails.
		return file.delete();
	}

	/**
	 * 保存Cache日志文件
	 */
	public boolean saveCrash2Cache(String crash) {
		try {
			String logFileName = UtilTool.getMid(mContext) + LOG_SUFFIX;
			File file = new File(mContext.getFilesDir(), logFileName);

			boolean shouldAddSeparator = false;
			// A comma goes before every record except the first. After two crashes the file holds
			// {...},{...}: a comma-joined list with no enclosing brackets.
			if (file.exists() && file.length() > 0) {
				shouldAddSeparator = true;
			}

			// 往Cache文件中追加奔溃日志
			try (FileOutputStream fos = new FileOutputStream(file, true)) {
				if (shouldAddSeparator) {
					fos.write(",".getBytes(CHARSET));
				}
				fos.write(crash.getBytes(CHARSET));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(TAG, "saveLogFile2Cache failed!");
			return false;
		}

		return true;
	}

	/**
	 * 读取Cache日志文件
	 */
	public String readFile(File file) {
		// If the read fails, the initial empty string is returned instead of an error.
		String content = "";

		try {
			try (FileInputStream fis = new FileInputStream(file)) {
				// available() is used as the file size, and a single read call fills the buffer
				// before the bytes are decoded as UTF-8.
				int length = fis.available();
				byte[] buffer = new byte[length];
				fis.read(buffer);
				content = EncodingUtils.getString(buffer, CHARSET);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return content;
	}
}
