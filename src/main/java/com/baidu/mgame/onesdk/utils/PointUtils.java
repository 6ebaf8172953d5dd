/*
 * Reports statistics events to the server. Each call builds a form with the event, the user, error
 * fields, and device and channel details, posts it, and logs the reply. The shorter overloads fill
 * defaults, so dataStatistics(sdk, "x") sends userId "", errorCode "0" and errorMsg "". It reads
 * OneSDKAbstract.data and activity, so init must have run.
 */
package com.baidu.mgame.onesdk.utils;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;

import java.util.HashMap;

/**
 * 数据统计埋点上报
 */
public class PointUtils {

    public static void dataStatistics(OneSDKAbstract oneSDK, String event) {
        dataStatistics(oneSDK, event, "");
    }

    public static void dataStatistics(OneSDKAbstract oneSDK, String event, String userId) {
        dataStatistics(oneSDK, event, userId, 0, "");
    }

    public static void dataStatistics(OneSDKAbstract oneSDK, String event, String userId, int errorCode, String errorMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", event);
        params.put("userId", userId);
        params.put("errorCode", String.valueOf(errorCode));
        params.put("errorMsg", errorMsg);
        // A missing appKey is sent as an empty value, because NetUtil encodes null values as empty
        // strings.
        params.put("appKey", (String) OneSDKAbstract.data.get("appKey"));
        params.put("channel", oneSDK.getSdkChannel());
        params.put("subChannel", oneSDK.getSubSdkChannel());
        params.put("sdkVersion", oneSDK.getSdkVersion());
        params.put("deviceId", UtilTool.getDeviceId(OneSDKAbstract.activity));
        // Nothing is returned to the caller; the outcome is only logged.
        NetUtil.getInstance().requestSimpleDataFromServer(NConstants.dataStatistics_Url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                LogUtils.d("dataStatistics " + event + ": " + baseResult.getmContent());
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                LogUtils.e("dataStatistics " + event + " errorCode:" + errorCode + " msg:" + msg);
            }
        });
    }
}
