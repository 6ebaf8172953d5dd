/*
 * Handles uncaught exceptions for the whole process. getInstance lazily builds one instance that
 * reads device details once, and init installs it as the default handler while keeping the
 * previous one. On a crash it first writes the stack trace to a timestamped .txt file on external
 * storage. It then appends a JSON record carrying the static uid and appKey to the FileStorage
 * cache, which UploadCrashManager sends later. Finally it passes the exception to the previous
 * handler, or kills the process if there is none. Config should run before any crash, or the ids
 * are null in reports.
 */
package com.baidu.mgame.onesdk.crash;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常处理类，程序中未解决的异常会捕捉并且保存起来，供检测调试程序错误使用。<br>
 * 需要配置Context
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getName();

	/**
	 * CrashHandler单例模式
	 */
	private static CrashHandler sInstance;
	/**
	 * This pattern has no colons or spaces, so its output can be used directly in file names.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.getDefault());
	/**
	 * 程序的Context对象
	 */
	private Context mContext;

	/**
	 * 默认Crash处理器
	 */
	private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

	/**
	 * The application context is kept so the singleton does not hold an Activity. Version, Wi-Fi
	 * state, model, device id and screen size are read only here, so reports show their values at
	 * construction time, not at crash time.
	 */
	private CrashHandler(Context context) {
		mContext = context.getApplicationContext();
		// 初始化信息
		app_version = UtilTool.getVerCode(mContext);
		is_wifi = UtilTool.isWifiConnected(mContext);
		os_version = Build.VERSION.RELEASE;
		model = Build.MODEL;
		device_id = UtilTool.getDeviceId(mContext);

		screen_sizes = UtilTool.getScreenSize(mContext);
	}
	
	private String app_version;
	private boolean is_wifi;
	private String os_version;
	private String model;
	private String device_id;
	private int[] screen_sizes;
	/**
	 * These are static so Config can set them before any instance exists. While they are null,
	 * org.json's put drops the app_id and user_id keys from the record.
	 */
	private static String uid;
	private static String appKey;

	/**
	 * 设置上报用的用户id和app_id
	 */
	public static void Config(String uid, String key){
		CrashHandler.uid = uid;
		CrashHandler.appKey = key;
	}

	public static String getUid(){
		return uid;
	}
	
	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static CrashHandler getInstance(Context context) {
		// A null context yields null. CrashManager.init checks for null before it chains init() on
		// the result.
		if (context == null) {
			LogUtils.e(TAG, "Context is null");
			return null;
		}
		if (sInstance == null) {
			sInstance = new CrashHandler(context);
		}
		return sInstance;
	}

	/**
	 * 初始化
	 * 
	 */
	public void init() {
		if (mContext == null) {
			return;
		}
		// The previous handler must be saved before replacing it, so that uncaughtException can
		// still forward the crash to it.
		mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();

		// The file on external storage is written before the cache record. Forwarding to the
		// previous handler comes last, because that handler may end the process.
		saveAndUploadCrashInfo(ex);
		
		String crashStr = formatCrashInfo(ex);
		FileStorage.getInstance(mContext).saveCrash2Cache(crashStr);

		if (mDefaultCrashHandler != null) {
			mDefaultCrashHandler.uncaughtException(thread, ex);
		} else {
			// With no previous handler, the process is killed so it does not keep running after an
			// uncaught exception.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 将错误信息格式化为JSON字符串
	 */
	private String formatCrashInfo(Throwable ex) {

		/**
		 * app_id 备注项目的app_id user_id 厂商游戏id device_id 设备id time 时间戳，非自定义项。
		 * 当前事件发生的unix timestamp，精确到毫秒。 type 将该事件定义为私有(track)还是公有(track_signup)
		 * event 崩溃sdk自动上报的时间标识 "ViewProduct" properties 上传的用户属性
		 * _manufacture:手机厂商 _model:手机型号 _os_version:操作系统版本
		 * _app_version:app版本号 _wifi:是否wifi上网 _screen_width:屏幕宽度
		 * _screen_height:屏幕高度 _crash_log:程序崩溃的log文件的内容
		 */
		JSONObject crashMessage = new JSONObject();
		try {
			crashMessage.put("app_id", appKey);
			crashMessage.put("user_id", uid);
			crashMessage.put("device_id", device_id);
			crashMessage.put("time", System.currentTimeMillis());
			crashMessage.put("type", "track");
			crashMessage.put("event", "ViewProduct");

			JSONObject properties = new JSONObject();
			properties.put("_manufacture", "Android");
			properties.put("_model", model);
			properties.put("_os_version", os_version);
			properties.put("_app_version", app_version);
			properties.put("_wifi", is_wifi);
			// Index 0 is stored as the width and index 1 as the height.
			properties.put("_screen_width", screen_sizes[0]);
			properties.put("_screen_height", screen_sizes[1]);

			// 写入Exception的stack详细堆栈信息
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			properties.put("_crash_log", writer.toString());

			crashMessage.put("properties", properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return crashMessage.toString();
	}

	/**
	 * 保存错误信息到外部存储的日志文件中，失败时返回null
	 */
	private String saveAndUploadCrashInfo(Throwable ex) {

		StringBuffer sb = new StringBuffer();
		// 写入Exception的stack详细堆栈信息,写入文件供以后分析使用
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		ex.printStackTrace();
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		// Closing flushes the PrintWriter into the StringWriter before its text is read.
		printWriter.close();
		sb.append(writer.toString());

		String fileName = "";
		try {
			long timestamp = System.currentTimeMillis();
			String time = formatter.format(new Date());
			// The name is the formatted local time, a dash, the epoch milliseconds and ".txt", so
			// two crashes in the same second still get different names.
			fileName = time + "-" + timestamp + ".txt";

			// When external storage is not mounted, nothing is written, yet the file name is still
			// returned.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory() + File.separator
						+ "onesdk" + File.separator + "log" + File.separator;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// 添加错误日志
				try (FileOutputStream fos = new FileOutputStream(path + fileName)) {
					fos.write(sb.toString().getBytes());
				}
			}
		} catch (Exception e) {
			// Any failure, including directory creation or the write, returns null instead of a
			// name.
			Log.e(TAG, "an error occured while writing file...", e);
			return null;
		}

		return fileName;
	}
}
