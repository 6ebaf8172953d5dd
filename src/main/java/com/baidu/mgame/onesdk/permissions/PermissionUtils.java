/*
 * Runs a runtime-permission flow over static state. getInstance stores the activity and builds the
 * group-to-label table. checkPermission(musts, normals) records the required and optional lists
 * and tests them, and requestPermission asks the system. The result callbacks either notify the
 * listener or show a settings dialog that lists the denied groups. A preference flag separates the
 * first round, which covers required plus optional permissions, from later rounds, which cover
 * required ones only. After success, destroyData clears the state, so getInstance must be called
 * again before reuse.
 */
package com.baidu.mgame.onesdk.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.mgame.onesdk.utils.UtilTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PermissionUtils {

    /**
     * This preference key stays empty until the first request. requestPermission then writes
     * "true" under it, and later checks and requests use mustPerList alone.
     */
    private static final String preferencesKey = "checkedPermission";

    /**
     * The activity is set by getInstance and cleared by destroyData. Both check methods treat null
     * as nothing to check.
     */
    private static Activity mActivity;

    /**
     * mustPerList and normalPerList are replaced by reference in checkPermission(musts, normals);
     * they are not copied.
     */
    private static ArrayList<String> mustPerList = new ArrayList<>();
    private static ArrayList<String> normalPerList = new ArrayList<>();
    /**
     * denyList is refilled by checkPermissionAllGranted with every permission not granted.
     * onRequestPermissionsResult refills it with refused required permissions only.
     */
    private static ArrayList<String> denyList = new ArrayList<>();

    /**
     * 全部权限
     */
    private static ArrayList<String> allPerList = new ArrayList<>();

    /**
     * 权限提示文案
     */
    private static HashMap<ArrayList<String>, String> map;

    /**
     * The listener is stored in onRequestPermissionsResult so that onActivityResult can still
     * notify it after the user returns from the settings page.
     */
    private static OnRequestResultNotifyListener mListener;

    /**
     * This request code is matched in onRequestPermissionsResult, and results carrying any other
     * code are ignored.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;

    /**
     * 权限申请监听
     */
    public interface OnRequestResultNotifyListener {
        void notifySuccess();
    }

    /**
     * Returns nothing. It must run before the other methods, and again after destroyData, because
     * it supplies the activity and the label table.
     */
    public static void getInstance(Activity activity) {
        mActivity = activity;
        initData();
    }

    /**
     * 初始化权限提示弹窗
     */
    private static void initData() {
        // Each key list is one permission group, and its value is the label shown in the denial
        // dialog. A permission that belongs to no group adds no line to getPermissionMsg.
        map = new HashMap<>();
        ArrayList<String> filesList = new ArrayList<>();
        filesList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        filesList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        map.put(filesList, "存储");

        ArrayList<String> phoneList = new ArrayList<>();
        phoneList.add(Manifest.permission.READ_PHONE_STATE);
        phoneList.add(Manifest.permission.CALL_PHONE);
        phoneList.add(Manifest.permission.READ_CALL_LOG);
        phoneList.add(Manifest.permission.WRITE_CALL_LOG);
        phoneList.add(Manifest.permission.ADD_VOICEMAIL);
        phoneList.add(Manifest.permission.USE_SIP);
        phoneList.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        map.put(phoneList, "获取手机号码、IMEI、IMSI权限");

        ArrayList<String> locationList = new ArrayList<>();
        locationList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        locationList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        map.put(locationList, "获取地理位置");

        ArrayList<String> audioList = new ArrayList<>();
        audioList.add(Manifest.permission.RECORD_AUDIO);
        map.put(audioList, "麦克风");

        ArrayList<String> sensorsList = new ArrayList<>();
        sensorsList.add(Manifest.permission.BODY_SENSORS);
        map.put(sensorsList, "传感器");

        ArrayList<String> messageList = new ArrayList<>();
        messageList.add(Manifest.permission.SEND_SMS);
        messageList.add(Manifest.permission.RECEIVE_SMS);
        messageList.add(Manifest.permission.READ_SMS);
        messageList.add(Manifest.permission.RECEIVE_WAP_PUSH);
        messageList.add(Manifest.permission.RECEIVE_MMS);
        map.put(messageList, "发送短信");

        ArrayList<String> contactsList = new ArrayList<>();
        contactsList.add(Manifest.permission.READ_CONTACTS);
        contactsList.add(Manifest.permission.WRITE_CONTACTS);
        contactsList.add(Manifest.permission.GET_ACCOUNTS);
        map.put(contactsList, "读取联系人");
    }

    /**
     * 检查权限
     *
     * @return true--必须权限均已开启
     */
    public static boolean checkPermission() {
        // Below API 23 permissions are granted at install, so true is returned without checking.
        // Otherwise only the required list is tested, which also refills denyList.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissionAllGranted(mustPerList);

    }

    /**
     * 检查必须以及可选权限
     * 首次检查时必须和可选权限一块检查，之后只检查必须权限
     *
     * @param musts   必须权限
     * @param normals 可选权限
     * @return true--所检查的权限均已同意
     */
    public static boolean checkPermission(ArrayList<String> musts, ArrayList<String> normals) {
        mustPerList = musts;
        normalPerList = normals;
        // An empty flag means no request has been made yet, so both lists are checked. Example:
        // musts=[A] and normals=[B], with B denied, returns false at first. Once requestPermission
        // sets the flag, the same call tests only A and returns true.
        if (TextUtils.isEmpty(UtilTool.getPreferencesData(mActivity, preferencesKey))) {
            // Both lists are appended on every first-round call, so allPerList repeats entries if
            // this runs more than once before destroyData.
            allPerList.addAll(mustPerList);
            allPerList.addAll(normalPerList);
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissionAllGranted(allPerList);
        } else {
            return checkPermission();
        }

    }

    /**
     * 检查权限是否被拒绝
     */
    private static boolean checkPermissionAllGranted(ArrayList<String> list) {
        // With no activity the method returns true, so callers proceed as if everything were
        // granted.
        if (mActivity == null || denyList == null) {
            return true;
        } else {
            // denyList is cleared first so it reflects only this check.
            denyList.clear();
            boolean isAllGranted = true;
            for (String aList : list) {
                if (ContextCompat.checkSelfPermission(mActivity, aList) != PackageManager.PERMISSION_GRANTED) {
                    // 记录所有未被授予的权限
                    isAllGranted = false;
                    denyList.add(aList);
                }
            }
            return isAllGranted;
        }
    }

    /**
     * Builds "DenyPermission:<name>|" for each permission not granted; two denials give
     * "DenyPermission:A|DenyPermission:B|". The result is empty when all are granted or there is
     * no activity, and denyList is left unchanged.
     */
    public static String checkPermissionMsg(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        if (mActivity == null || denyList == null) {
            return sb.toString();
        } else {
            for (String cList : list) {
                if (ContextCompat.checkSelfPermission(mActivity, cList) != PackageManager.PERMISSION_GRANTED) {
                    sb.append("DenyPermission:").append(cList).append("|");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 申请权限
     */
    public static void requestPermission() {
        Log.i("onesdk", "in requestPermission");
        // The flag is written before the request, so every later request asks only for required
        // permissions, even if this first one is dismissed.
        if (TextUtils.isEmpty(UtilTool.getPreferencesData(mActivity, preferencesKey))) {
            UtilTool.savePreferencesData(mActivity, preferencesKey, "true");
            ActivityCompat.requestPermissions(mActivity, allPerList.toArray(new
                    String[allPerList.size()]), MY_PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(mActivity, mustPerList.toArray(new
                    String[mustPerList.size()]), MY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 被拒绝弹窗
     */
    public static void openAppDetails(ArrayList<String> deniedList) {
        // The rationale is the group labels for deniedList. The dialog's return reaches
        // onActivityResult under AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE.
        new AppSettingsDialog.Builder(mActivity)
                .setRationale(getPermissionMsg(deniedList))
                .build()
                .show();
    }

    /**
     * 权限提示文案
     */
    public static String getPermissionMsg(ArrayList<String> deniedList) {
        StringBuilder sb = new StringBuilder();
        // The set merges labels, so denying both storage permissions yields a single "● 存储" line.
        // HashSet order is unspecified, so line order can vary. An empty deniedList gives "".
        Set<String> buf = new HashSet<String>();
        for (String deniedPer : deniedList) {
            for (ArrayList<String> permissions : map.keySet()) {
                if (permissions.contains(deniedPer)) {
                    buf.add(map.get(permissions));
                }
            }
        }

        for (String perName : buf) {
            sb.append("● " + perName);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 权限请求返回
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  OnRequestResultNotifyListener listener) {
        Log.i("onesdk", "onRequestPermissionsResult,requestCode=" + requestCode);
        // Results under other request codes are ignored, and the listener is not stored for them.
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            mListener = listener;
            denyList.clear();
            boolean isMustGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                // permissions and grantResults are parallel arrays. Only refused required
                // permissions block success, while denied optional ones are ignored.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && mustPerList.contains(permissions[i])) {
                    isMustGranted = false;
                    denyList.add(permissions[i]);
                }
            }

            if (!isMustGranted) {
                // 被拒绝
                openAppDetails(denyList);
            } else {
                // Re-tests the required permissions against their actual state. The listener runs
                // before destroyData, so the state is still intact inside notifySuccess.
                if (checkPermission() && mActivity != null) {
                    listener.notifySuccess();
                    destroyData();
                }
            }
        }
    }

    /**
     * 设置页返回
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("onesdk", "in permission onActivityResult,requestCode=" + requestCode + ",resultCode=" + resultCode);
        // 16061：设置页弹窗的请求码
        if (AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE == requestCode) {
            if (mActivity == null) {
                return;
            }
            // Returning from settings re-reads the grant state and refills denyList. While any
            // required permission is still missing, the dialog reopens listing only those.
            if (checkPermission()) {
                if (mListener != null) {
                    mListener.notifySuccess();
                }
                destroyData();
            } else {
                openAppDetails(denyList);
            }
        }
    }

    /**
     * 销毁数据
     */
    private static void destroyData() {
        // Releases the activity and the lists, leaving denyList and allPerList empty for the next
        // round. Most methods here dereference these fields, so setup has to be repeated before
        // further use.
        mActivity = null;
        mustPerList = null;
        normalPerList = null;
        denyList = new ArrayList<>();
        allPerList = new ArrayList<>();
        map = null;
        mListener = null;
    }
}
