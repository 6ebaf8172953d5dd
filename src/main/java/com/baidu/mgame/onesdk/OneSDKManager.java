/*
 * Turns lifecycle, login and payment points into statistics reports, and also drives server-chosen
 * H5 web dialogs and a WeChat customer-service link. The constructor takes its activity from the
 * given OneSDKAbstract and at once reports device activation through osLifeCallBack. Later callers
 * pass osLifeCallBack an integer event type and a parameter map, usually built by buildEventMap,
 * buildLoginChannelMap or buildPayChannelMap. osLifeCallBack fills in channel, user id and error
 * fields, then forwards the event to PointUtils and, for some events, UmengModel. The three
 * loadingH5web methods send channel, app key and version data to a server and show a web dialog
 * for the URL it returns; the before-login and after-login variants are throttled by PopUpUtil.
 */
package com.baidu.mgame.onesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mgame.onesdk.certification.AddictionHandler;
import com.baidu.mgame.onesdk.model.GameKeyMatcher;
import com.baidu.mgame.onesdk.model.UmengModel;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.PointUtils;
import com.baidu.mgame.onesdk.utils.PopUpUtil;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.baidu.mgame.onesdk.utils.ViewUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSDKManager {
    /**
     * Supplies channel, sub-channel and version, and is the target of every PointUtils report and
     * of the H5 result callbacks.
     */
    private OneSDKAbstract mOneSDK;
    /**
     * Taken from the SDK's activity field at construction and used as the Context for device ids,
     * popups, dialogs, toasts and starting the WeChat intent.
     */
    private Activity mActivity;
    /**
     * Map keys shared by the build helpers and osLifeCallBack; under TOKEN the login helper stores
     * an MD5 digest, not the raw token.
     */
    public static final String USER_ID = "userId";
    public static final String TOKEN = "token";

    public static final String EVENT_ID = "eventId";
    public static final String GAME_KEY = "gameKey";
    public static final String ORDER_NUMBER = "orderNumber";
    public static final String PRODUCT_NAME = "productName";

    public static final String MONEY = "money";
    public static final String ERROR_MSG = "errorMsg";
    public static final String ERROR_CODE = "errorCode";
    public static final String CHANNEL = "channel";
    /**
     * Static, so one value is shared across all instances; this class only stores and returns it.
     */
    private static boolean userAgree;

    public OneSDKManager(OneSDKAbstract onesdkAbstract) {
        mOneSDK = onesdkAbstract;
        mActivity = onesdkAbstract.activity;
        // Event type 14 maps to "deviceActive"; the map starts empty, so osLifeCallBack fills in
        // the device id as the user id.
        osLifeCallBack(14, new HashMap<String, Object>());
    }

    /**
     * 各个生命周期发生数据回调
     */
     public void osLifeCallBack(int eventType, Map<String, Object> paramsMap){
        // Writes into the caller's map, so the map must be mutable and the caller sees the added
        // channel and user id afterwards.
        paramsMap.put(CHANNEL, getSDKChannel());

        String orderNumber = "";
        if (paramsMap.containsKey(ORDER_NUMBER)) {
            orderNumber = (String) paramsMap.get(ORDER_NUMBER);
        }

        String money = "";
        if (paramsMap.containsKey(MONEY)) {
            money = (String) paramsMap.get(MONEY);
        }

        // A missing or empty user id is replaced by the device id and written back, so the
        // UmengModel calls below receive it in the map too.
        String userId = (String) paramsMap.get(USER_ID);
        if (paramsMap.get(USER_ID) == null || "".equals(paramsMap.get(USER_ID))) {
            userId = UtilTool.getDeviceId(mActivity);
            paramsMap.put(USER_ID, userId);
        }

        // Accepts an Integer or a numeric String, because the build helpers store codes as
        // strings; for example "-2" becomes -2, while a missing or empty value stays 0.
        int errorCode = 0;
        if (paramsMap.containsKey(ERROR_CODE)) {
            if (paramsMap.get(ERROR_CODE) instanceof Integer) {
                errorCode = (int) paramsMap.get(ERROR_CODE);
            } else if (paramsMap.get(ERROR_CODE) instanceof String && !TextUtils.isEmpty((String) paramsMap.get(ERROR_CODE))) {
                errorCode = Integer.parseInt((String) paramsMap.get(ERROR_CODE));
            }
        }

        String errorMsg = "";
        if (paramsMap.containsKey(ERROR_MSG)) {
            errorMsg = (String) paramsMap.get(ERROR_MSG);
        }

        // Each case sends one fixed statistics event name; type numbers not listed here only get
        // the map normalisation above.
        switch (eventType) {
            case 14:
                // 设备激活
                PointUtils.dataStatistics(mOneSDK, "deviceActive");
                break;
            case 15:
                // 设备获取权限结果
                PointUtils.dataStatistics(mOneSDK, "devicePermission", userId, errorCode, errorMsg);
                break;
            case 7:
                // 登录开始
                PointUtils.dataStatistics(mOneSDK, "LoginTrigger", "");
                break;
            case 6:
                // 用户取消登录
                PointUtils.dataStatistics(mOneSDK, "LoginCancel", "");
                break;
            case 8:
                // 渠道登录失败
                PointUtils.dataStatistics(mOneSDK, "LoginChannelFailed", "", errorCode, errorMsg);
                break;
            case 10:
                // onesdk登录失败
                PointUtils.dataStatistics(mOneSDK, "LoginOnesdkFailed", "", errorCode, errorMsg);
                break;
            case 5:
                // loginbeg
                PointUtils.dataStatistics(mOneSDK, "loginbeg");
                // After reporting "loginbeg", the SDK is asked to refresh its host.
                mOneSDK.refreshHostAfterPermission();
                break;
            case 1:
                // loginend
                UmengModel.getInstance().setMonitorLogin(mActivity, paramsMap);
                PointUtils.dataStatistics(mOneSDK, "loginend", userId);
                break;
            case 11:
                // PayTrigger
                PointUtils.dataStatistics(mOneSDK, "PayTrigger", userId);
                break;
            case 12:
                // PayCancel
                PointUtils.dataStatistics(mOneSDK, "PayCancel", userId);
                break;
            case 13:
                // PayChannelFail
                PointUtils.dataStatistics(mOneSDK, "PayChannelFail", userId, errorCode, errorMsg);
                break;
            case 9:
                // PayOnesdkFail
                PointUtils.dataStatistics(mOneSDK, "PayOnesdkFail", userId, errorCode, errorMsg);
                break;
            case 2:
                // 支付接口调用
                UmengModel.getInstance().setMonitorOrder(mActivity, paramsMap);
                // GAME_KEY is only put by the "shopping_sync" helper. When it is absent, the null
                // value makes JSONObject.put drop "channelKey", while money and order number fall
                // back to "".
                String token = (String) paramsMap.get(GAME_KEY);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(MONEY, money);
                    jsonObject.put("channelKey", token);
                    jsonObject.put("cpOrderNo", orderNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The error-code slot is fixed at 0 and the message slot carries the order details
                // as a JSON string.
                PointUtils.dataStatistics(mOneSDK, "PaySyncOrder", userId, 0, jsonObject.toString());
                break;
            case 3:
                // 支付成功
                UmengModel.getInstance().setMonitorPaySuccess(mActivity, paramsMap);
                PointUtils.dataStatistics(mOneSDK, "PaySuccess", userId);
                break;
            case 4:
                // 杀死进程
                UmengModel.getInstance().setKillProcess(mActivity);
                break;
            default:
                break;
        }
    }

    /**
     * SDK回收
     */
    public void onDestroy() {
        // Stops the AddictionHandler singleton tied to the main looper; the other lifecycle hooks
        // below are empty.
        AddictionHandler.getInstance(Looper.getMainLooper()).stopHandler();
    }

    public void onStop() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public String getSDKChannel() {
        return mOneSDK.getSdkChannel();
    }

    public String getSubSDKChannel(){
        return mOneSDK.getSubSdkChannel();
    }

    public String getSDKVersion(){
        return mOneSDK.getSdkVersion();
    }

    public String getAppKey() {
        // Reads the app key from the static data map on OneSDKAbstract, so it returns null until
        // that entry is set.
        return (String) OneSDKAbstract.data.get("appKey");
    }

    public static boolean isUserAgree() {
        return userAgree;
    }

    public static void setUserAgree(boolean userAgree) {
        OneSDKManager.userAgree = userAgree;
    }

    /**
     * 获取埋点Map
     */
    public static Map<String, Object> buildEventMap(String eventId) {
        // Returns a mutable HashMap so osLifeCallBack can add channel and user id to it.
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(EVENT_ID, eventId);
        return eventMap;
    }

    /**
     * 获取登录埋点Map
     */
    public static Map<String, Object> buildLoginChannelMap(String eventId, String... params){
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(EVENT_ID, eventId);
        // Arguments are positional. "Login" expects a user id and then the raw token, and hashes
        // the token before storing it. The two failure ids expect a code and then a message, and
        // any other id yields a map with only the event id. Passing fewer arguments than a case
        // reads throws ArrayIndexOutOfBoundsException.
        switch (eventId) {
            case "Login":
                eventMap.put(USER_ID, params[0]);
                eventMap.put(TOKEN, UtilTool.getMD5Str(params[1]));
                break;
            case "Login_channel_fail":
            case "Login_onesdk_fail":
                eventMap.put(ERROR_CODE, params[0]);
                eventMap.put(ERROR_MSG, params[1]);
                break;

            default:
                break;
        }
        return eventMap;
    }

    /**
     * 获取支付埋点Map
     */
    public static Map<String, Object> buildPayChannelMap(String eventId, String... params){
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(EVENT_ID, eventId);

        // Positional as in buildLoginChannelMap: the user id always comes first, and every value
        // stays a String, which osLifeCallBack then converts.
        switch (eventId) {
            case "shopping_begin":
            case "Pay_cancel":
                eventMap.put(USER_ID, params[0]);
                break;
            case "shopping":
                eventMap.put(USER_ID, params[0]);
                eventMap.put(ORDER_NUMBER, params[1]);
                eventMap.put(MONEY, params[2]);
                // The product name is added only when exactly four arguments are given; a fifth
                // argument is ignored.
                if (params.length == 4)
                    eventMap.put(PRODUCT_NAME, params[3]);
                break;
            case "shopping_sync":
                eventMap.put(USER_ID, params[0]);
                eventMap.put(ORDER_NUMBER, params[1]);
                eventMap.put(MONEY, params[2]);
                // "shopping_sync" needs at least four arguments because the game key is read from
                // the fourth; the product name comes fifth.
                eventMap.put(GAME_KEY, params[3]);
                if (params.length == 5)
                    eventMap.put(PRODUCT_NAME, params[4]);
                break;
            case "Pay_channel_fail":
            case "Pay_onesdk_fail":
                eventMap.put(USER_ID, params[0]);
                eventMap.put(ERROR_CODE, params[1]);
                eventMap.put(ERROR_MSG, params[2]);
                break;
            default:
                break;
        }
        return eventMap;
    }

    public void loadingH5webBeforeLogin(){
        // The request carries channel, sub-channel, app key and app version so the server can
        // choose which page to offer.
        HashMap<String, String> params = new HashMap<>();
        params.put("channelName", getSDKChannel());
        params.put("subChannel", getSubSDKChannel());
        params.put("onesdkAppkey", getAppKey());
        params.put("versionCode", UtilTool.getVerCode(mActivity));
        params.put("versionName", UtilTool.getVerName(mActivity));
        NetUtil.getInstance().requestSimpleDataFromServer(NConstants.getShowH5BeforeLogin_Url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                LogUtils.d("onesdk", "0:requestH5webUrlResult response:" + baseResult.getmContent());
                try {
                    JSONObject jsonObject = new JSONObject(baseResult.getmContent());
                    // optInt gives 0 and optString gives "" when a field is missing, so a reply
                    // without "url" shows nothing.
                    int id = jsonObject.optInt("id");
                    int frequency = jsonObject.optInt("frequency");
                    String url = jsonObject.optString("url");
                    // The popup is recorded with the current time before the dialog opens, so the
                    // next checkShowPopup for this id and frequency sees this showing.
                    if (!TextUtils.isEmpty(url) && PopUpUtil.checkShowPopup(mActivity, PopUpUtil.H5BEFOREPOPUP_TYPE, id, frequency)) {
                        PopUpUtil.pushH5BeforePopup(mActivity, id, System.currentTimeMillis(), frequency);
                        ViewUtils.showH5WebViewDialog(mActivity, url);
                    }

                } catch (Exception e) {
                    // Any parse or display failure is only printed, and no dialog appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                // Request errors are only logged; nothing is reported back to the game.
                LogUtils.d("onesdk", "requestH5webUrlResult errorCode:" + errorCode + " msg:" + msg);
            }
        });
    }

    public void loadingH5webAfterLogin(String userId){
        HashMap<String, String> params = new HashMap<>();
        params.put("userId",userId);
        params.put("channelName", getSDKChannel());
        params.put("subChannel", getSubSDKChannel());
        params.put("onesdkAppkey", getAppKey());
        params.put("versionCode", UtilTool.getVerCode(mActivity));
        params.put("versionName", UtilTool.getVerName(mActivity));

        NetUtil.getInstance().requestSimpleDataFromServer(NConstants.getShowH5AfterLogin_Url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                LogUtils.d("onesdk", "0:requestH5webUrlResult response:" + baseResult.getmContent());
                try {
                    String content = baseResult.getmContent();
                    // An empty reply ends here without parsing, which keeps empty content out of
                    // the JSONObject constructor.
                    if(TextUtils.isEmpty(content)){
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(content);
                    int id = jsonObject.optInt("id");
                    int frequency = jsonObject.optInt("frequency");
                    String url = jsonObject.optString("url");
                    if (!TextUtils.isEmpty(url) && PopUpUtil.checkShowPopup(mActivity, PopUpUtil.H5AFTERPOPUP_TYPE, id, frequency)) {
                        PopUpUtil.pushH5AfterPopup(mActivity, id, System.currentTimeMillis(), frequency);
                        ViewUtils.showH5WebViewDialog(mActivity, url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                LogUtils.d("onesdk", "requestH5webUrlResult errorCode:" + errorCode + " msg:" + msg);
            }
        });
    }

    public void loadingH5web(String userId){
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("channelName", getSDKChannel());
        params.put("subChannel", getSubSDKChannel());
        params.put("onesdkAppkey", getAppKey());
        params.put("versionCode", UtilTool.getVerCode(mActivity));
        params.put("versionName", UtilTool.getVerName(mActivity));
        // Unlike the two login variants, this request also sends platform, locale string and
        // device id.
        params.put("platform", "android");
        params.put("language", Locale.getDefault().toString());
        params.put("device", UtilTool.getDeviceId(mActivity));

        NetUtil.getInstance().requestSimpleDataFromServer(NConstants.getShowH5ForCP_Url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                LogUtils.d("onesdk", "0:requestH5webUrlResult response:" + baseResult.getmContent());
                try {
                    JSONObject jsonObject = new JSONObject(baseResult.getmContent());
                    String url = jsonObject.optString("url");
                    // Result code 110 goes back to the game through onCallBack for an empty URL, a
                    // parse exception or a request error, each with its own message; there is no
                    // PopUpUtil frequency check here.
                    if(TextUtils.isEmpty(url)){
                        mOneSDK.onCallBack(110 , "h5Url=null");
                    }else {
                        ViewUtils.CPshowH5WebViewDialog(mActivity, url,mOneSDK);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mOneSDK.onCallBack(110 , "loadingH5web JsonException");
                }
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                LogUtils.d("onesdk", "requestH5webUrlResult errorCode:" + errorCode + " msg:" + msg);
                mOneSDK.onCallBack(110 , "loadingH5web fail:"+msg);
            }
        });
    }

    /**
     * 跳转到企业微信客服
     */
    public void openEnterpriseWeChat(String uid) {
        Log.i("onesdk","enter openEnterpriseWeChat ");
        String onesdkChannel = getSDKChannel();
        String packageName = UtilTool.getPackageName(mActivity);
        String gameKey = GameKeyMatcher.getInstance().getPathValue(getAppKey());
        // The mini-program path is looked up from the app key by GameKeyMatcher and joined to the
        // base deep link.
        String weChatBaseUrl = "weixin://dl/business/?appid=YOUR_WECHAT_APP_ID&env_version=release&path="+gameKey;

        // Uri.parse on "appkey=K" has no scheme, so buildUpon appends the parameters after a '?',
        // giving "appkey=K?uid=…&uuid=…".
        String base = "appkey=" + getAppKey();
        Uri uri = Uri.parse(base);
        Uri.Builder builder = uri.buildUpon();
        // A null or empty uid is sent as an empty value, so the uid key is still present.
        builder.appendQueryParameter("uid", uid == null || uid.isEmpty() ? "" : uid);
        builder.appendQueryParameter("uuid", UtilTool.getDeviceId(mActivity));
        builder.appendQueryParameter("package", packageName);
        builder.appendQueryParameter("channel", onesdkChannel);
        String uriStr = builder.build().toString();

        //把第一个问号替换为&,使整个串成为一组键值对
        int i = uriStr.indexOf('?');
        // Continuing the example, "appkey=K?uid=u&uuid=d" becomes "appkey=K&uid=u&uuid=d"; a
        // string without '?' is left unchanged.
        if(i!=-1) {
            String left = uriStr.substring(0, i);
            String right = uriStr.substring(i + 1);
            uriStr = left + "&" + right;
        }

        LogUtils.i("onesdk", "URLEncoding pre " + uriStr);

        Uri wechatOpenUri = Uri.parse(weChatBaseUrl);
        Uri.Builder wechatOpenBuilder =wechatOpenUri.buildUpon();
        // The whole key-value string goes in as one "query" parameter, so its '&' and '='
        // characters are percent-encoded inside the outer link.
        wechatOpenBuilder.appendQueryParameter("query", uriStr);
        Uri wechatSupportUri = wechatOpenBuilder.build();
        String wechatSupportURL = wechatSupportUri.toString();

        LogUtils.i("onesdk", "wechatSupportURL params==" + wechatSupportURL);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task, separate from the
            // game's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(wechatSupportURL));
            // The package check decides between launching and a toast. Any
            // ActivityNotFoundException that still occurs is caught below and shown as a toast as
            // well.
            if(UtilTool.isAppInstalled(mActivity,"com.tencent.mm")){
                mActivity.startActivity(intent);
            }else {
                Toast.makeText(mActivity, "请安装微信以打开此链接!", Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e){
            Toast.makeText(mActivity, "无法打开链接，请检查是否已安装微信", Toast.LENGTH_SHORT).show();
        }
    }

}
