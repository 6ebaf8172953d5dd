/*
 * Checks and requests storage and phone-state permissions for a stored activity. checkPermission
 * fills the list and tests it, and requestPermission asks for that same list. checkPermission must
 * therefore run before a request, or the request array is empty.
 */
package com.baidu.mgame.onesdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

	private static final int MY_PERMISSION_REQUEST_CODE = 10000;
	private static Activity mActivity;

	private static ArrayList<String> allPerList = new ArrayList<String>();

	public static void getInstance(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 检查权限
	 * 
	 * @return true--权限均已开启
	 */
	public static boolean checkPermission() {

		// The three permissions are appended on every call, so repeated checks grow the list with
		// duplicates that requestPermission then passes on.
		allPerList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allPerList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		allPerList.add(Manifest.permission.READ_PHONE_STATE);

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissionAllGranted(allPerList);
	}

	/**
	 * 检查权限是否被拒绝
	 */
	private static boolean checkPermissionAllGranted(ArrayList<String> list) {
		// With no activity the method returns true, as if every permission were granted.
		if (mActivity == null) {
			return true;
		}
		for (String aList : list) {
			// The loop stops at the first permission that is not granted.
			if (ContextCompat.checkSelfPermission(mActivity, aList) != PackageManager.PERMISSION_GRANTED) {
				// 只要有一个权限没有被授予, 则直接返回 false
				return false;
			}
		}
		return true;
	}

	/**
	 * 申请权限
	 */
	public static void requestPermission() {
		ActivityCompat.requestPermissions(mActivity, allPerList.toArray(new String[allPerList.size()]),
				MY_PERMISSION_REQUEST_CODE);
	}
}
