/*
 * Records whether the integrating app forwarded three hooks into the SDK, and reports a message
 * when a required one is missing. The static block sets every flag false, the save methods set
 * them true, and checkPointState reads them. Only application and onRequestPermissionsResult are
 * required.
 */
package com.baidu.mgame.onesdk.utils;

import com.baidu.mgame.onesdk.OneSDK;

import java.util.HashMap;

public class CheckTool {

    private static final String TAG = "onesdk";

    private static final String APPLICATION_METHOD = "application";
    private static final String ONREQUESTPERMISSIONSRESULT_METHOD = "onRequestPermissionsResult";
    private static final String ONACTIVITYRESULT_METHOD = "onActivityResult";

    /**
     * The map is keyed by method name. Flags only ever change to true and are never reset.
     */
    private static final HashMap<String, Boolean> checkPoint = new HashMap<>();

    /**
     * The message stays empty until checkPointState first fails.
     */
    private static String checkPointErrorMsg = "";

    static {
        checkPoint.put(APPLICATION_METHOD, false);
        checkPoint.put(ONREQUESTPERMISSIONSRESULT_METHOD, false);
        checkPoint.put(ONACTIVITYRESULT_METHOD, false);
    }

    /**
     * 记录方法已被调用的状态
     *
     * @param methodName 方法名
     */
    public static void saveMethodCalledState(String methodName) {
        // Any name is accepted. A name outside the three constants adds an entry that
        // checkPointState never reads.
        checkPoint.put(methodName, true);
    }

    /**
     * 保存Application状态
     */
    public static void saveApplicationCalledState() {
        saveMethodCalledState(APPLICATION_METHOD);
    }

    /**
     * 保存onRequestPermissionsResult状态
     */
    public static void saveonRequestPermissionsResultState() {
        saveMethodCalledState(ONREQUESTPERMISSIONSRESULT_METHOD);
        // The flag is set before afterPermissions runs, so a checkPointState call made from inside
        // it already sees the hook recorded.
        OneSDK.getInstance().afterPermissions();
    }

    /**
     * 保存onActivityResult状态
     */
    public static void saveonActivityResultState() {
        saveMethodCalledState(ONACTIVITYRESULT_METHOD);
    }

    /**
     * 检验接入者是否按OneSDK规范接入
     *
     * @return true--application与onRequestPermissionsResult均已接入
     */
    public static boolean checkPointState() {
        // Application is checked first, so its message wins when both hooks are missing.
        // onActivityResult is recorded but not required. checkPointErrorMsg is not cleared on
        // success.
        if (checkPoint.get(APPLICATION_METHOD)) {
            // All keys are inserted by the static block, so these Boolean lookups unbox without a
            // null.
            if (checkPoint.get(ONREQUESTPERMISSIONSRESULT_METHOD)) {
                return true;
            }
            checkPointErrorMsg = "接入错误：未按要求接入onRequestPermissionsResult方法或者未屏蔽游戏自身的权限申请流程，请检查";
        } else {
            checkPointErrorMsg = "接入错误：未按要求接入onesdk的application，请检查";
        }
        return false;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public static String getCheckPointErrorMsg() {
        return checkPointErrorMsg;
    }
}
