/*
 * Base class for the channel SDK. init stores the activity and game parameters in static fields,
 * creates the shared OneSDKManager and PreventAddictionManager, then calls the no-argument init
 * hook that subclasses override. Lifecycle resume, pause and stop go to the manager, and results
 * reach the game through the one static OneSDKListener as a numeric code plus a string. Server
 * requests go through NetUtil, whose replies arrive on the main thread and are turned into
 * onResponse or onError. Games can also call public methods by name through reflection.
 * init(Activity, Map) must run before most other methods, since they read data, manager and
 * preventAddictionManager.
 */
package com.baidu.mgame.onesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.baidu.mgame.onesdk.callbacks.GameAddictionListener;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.callbacks.OneSDKPopupCallBack;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.manager.PreventAddictionManager;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.permissions.PermissionUtils;
import com.baidu.mgame.onesdk.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneSDK与防沉迷管理共用的基类。activity、初始化参数、回调与管理类为静态，所有子类共享。
 */
public abstract class OneSDKAbstract {
    private static final String TAG = "OneSDKAbstract";

    /**
     * Shared by every instance; the last init call wins.
     */
    public static Activity activity;
    /**
     * Game init parameters. saveHistory, getAddictionInfo and PointUtils read its "appKey" entry,
     * so it must hold that key before they run.
     */
    public static Map<String, Object> data;
    protected static OneSDKListener listener;
    protected static OneSDKManager manager;
    protected static PreventAddictionManager preventAddictionManager;

    /**
     * Sent by saveHistory and loadingH5webAfterLogin; stays empty unless a subclass sets it.
     */
    protected String userId = "";
    /**
     * Set from the "token" parameter of sessionVerification and handed to the addiction manager
     * once a reply arrives.
     */
    protected String token = "";

    public void init(Activity activity, Map<String, Object> data) {
        OneSDKAbstract.activity = activity;
        OneSDKAbstract.data = data;
        // The manager gets this instance, and the addiction data is prepared before the subclass
        // hook runs, so the hook can already use both.
        manager = new OneSDKManager(this);
        preventAddictionManager = new PreventAddictionManager();
        preventAddictionManager.preventAddictionData();
        init();
    }

    /**
     * Hook for subclasses; it runs last in init(Activity, Map).
     */
    public void init() {
    }

    public String getSdkVersion() {
        return Config.sdkVersion;
    }

    public String getSdkChannel() {
        return Config.sdkChannel;
    }

    public String getSubSdkChannel() {
        return Config.channelName;
    }

    // ---------------------生命周期----------------------
    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
        // Only resume, pause and stop reach the manager; the other lifecycle methods are empty
        // hooks for subclasses.
        manager.onResume();
    }

    public void onPause() {
        manager.onPause();
    }

    public void onStop() {
        manager.onStop();
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onBackPressed() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---------------------回调----------------------
    public void setListener(OneSDKListener listener) {
        OneSDKAbstract.listener = listener;
    }

    public void onCallBack(int code, String msg) {
        // Every result for the game passes through here. listener is used directly, so setListener
        // must run first.
        listener.onCallBack(code, msg);
    }

    public void onLifeCallBack(int type, Map<String, Object> map) {
        // A null map is replaced by an empty HashMap, so the manager always receives a map.
        manager.osLifeCallBack(type, map == null ? new HashMap<String, Object>() : map);
    }

    // ---------------------按名称调用的功能----------------------
    public boolean isSupportFunction(String name) {
        // Matches by name only, among public methods including inherited ones, so any overload
        // counts. It does not check that invokeFunction can find a no-argument form or a form
        // taking one Map.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void callFunction(String name) {
        invokeFunction(name);
    }

    public void callFunction(String name, Map map) {
        invokeFunction(name, map);
    }

    public String callStringFunction(String name) {
        return (String) invokeFunction(name);
    }

    private Object invokeFunction(String name, Object... args) {
        try {
            // With no args it looks up a public no-argument method; with args, one taking a single
            // Map. For example, callFunction("queryOrderDetail", map) finds queryOrderDetail(Map).
            Method method = args.length == 0 ? getClass().getMethod(name) : getClass().getMethod(name, Map.class);
            // The varargs array becomes the argument list, so an empty array invokes the
            // no-argument method.
            return method.invoke(this, args);
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "not support function: " + name);
        } catch (InvocationTargetException e) {
            // getCause gives the exception the invoked method threw, not the reflection wrapper.
            LogUtils.e(TAG, "function " + name + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "function " + name + " failed: " + e);
        }
        return null;
    }

    // ---------------------OneSDK服务器----------------------
    public void initPopConfig(OneSDKPopupCallBack callBack) {
        // Starts the pre-login web page load through the manager, then calls the callback within
        // the same call.
        manager.loadingH5webBeforeLogin();
        callBack.initPopupCallBack();
    }

    public void sessionVerification(HashMap<String, String> params, final OneSdkHttpListener httpListener) {
        // Kept before the request so the response handler can pass it to the addiction manager.
        token = params.get("token");
        requestOneSDKServer(NConstants.sessionVerification_Url, params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String data) {
                try {
                    // data is the server's data field as a JSON string. If it is not JSON or lacks
                    // uid, the stack trace is printed and processing goes on.
                    preventAddictionManager.setSPUid(new JSONObject(data).getString("uid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The token and the reply are passed on even when reading uid failed.
                preventAddictionManager.setToken(token);
                httpListener.onResponse(code, data);
            }

            @Override
            public void onError(int code, String errorMessage) {
                httpListener.onError(code, errorMessage);
            }
        });
    }

    public void syncOrderNoNetWork(HashMap<String, String> params, OneSdkHttpListener httpListener) {
        requestOneSDKServer(NConstants.syncOrder_Url, params, httpListener);
    }

    /**
     * errno为0时返回 data 字段，否则返回 errno 与 errmsg；请求失败返回1001
     */
    private void requestOneSDKServer(String url, Map<String, String> params, final OneSdkHttpListener httpListener) {
        // Both outcomes arrive on the main thread, because NetUtil posts them through a
        // main-looper Handler.
        NetUtil.getInstance().requestSimpleDataFromServer(url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                try {
                    // Example: {"errno":0,"data":{"uid":"9"}} gives onResponse(0, "{"uid":"9"}"),
                    // while {"errno":3,"errmsg":"bad"} gives onError(3, "bad").
                    JSONObject json = new JSONObject(baseResult.getmContent());
                    int errno = json.getInt("errno");
                    if (errno == 0) {
                        httpListener.onResponse(0, json.optString("data"));
                    } else {
                        httpListener.onError(errno, json.optString("errmsg"));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or has no errno ends here with 1001, the same code
                    // used for request failures.
                    httpListener.onError(1001, e.getMessage());
                }
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                // NetUtil's error code (an HTTP status or 1001) is dropped here; only its message
                // is kept.
                httpListener.onError(1001, msg);
            }
        });
    }

    /**
     * 防沉迷接口：任何返回都交给 onResponse，由调用方解析 errno
     */
    public void getVerifiedDataFromServer(Map<String, String> params, String url, final OneSdkHttpListener httpListener) {
        NetUtil.getInstance().requestSimpleDataFromServer(url, params, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                // The code 200 is fixed here, not read from the response.
                httpListener.onResponse(200, baseResult.getmContent());
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                // Unlike requestOneSDKServer, this passes NetUtil's code through: the HTTP status
                // for a non-200 reply, or 1001 for an exception.
                httpListener.onError(errorCode, msg);
            }
        });
    }

    private void postAndLog(String url, Map<?, ?> params) {
        // Turns any map into strings for the form body. The reply is only logged, and callers get
        // no result.
        final HashMap<String, String> stringParams = new HashMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Keys go through String.valueOf and null values become empty strings; for example,
            // {level=3, note=null} becomes {level="3", note=""}.
            stringParams.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        NetUtil.getInstance().requestSimpleDataFromServer(url, stringParams, new NetUtil.IRequestListener() {
            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                LogUtils.d(TAG, stringParams + " response: " + baseResult.getmContent());
            }

            @Override
            public void onRequestError(int pollTimes, int errorCode, String msg) {
                LogUtils.e(TAG, stringParams + " errorCode: " + errorCode + " msg: " + msg);
            }
        });
    }

    public void saveHistory(String type, String cpOrder, String money, String extra) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("cpOrder", cpOrder);
        params.put("money", money);
        params.put("extra", extra);
        // Reads appKey from the init data, so init must have run.
        params.put("appKey", (String) data.get("appKey"));
        params.put("userId", userId);
        postAndLog(NConstants.saveHistory_Url, params);
    }

    public void loginOneSDKError(int code, String msg) {
        // Reports code 12 with the message as code&msg (for example 5&timeout), then sends
        // lifecycle event type 10.
        onCallBack(12, code + "&" + msg);
        onLifeCallBack(10, OneSDKManager.buildLoginChannelMap("Login_onesdk_fail", String.valueOf(code), msg));
    }

    public void payOneSDKError(int code, String msg) {
        preventAddictionManager.syncOrderOnError(code, msg);
    }

    public void loadingH5webAfterLogin() {
        manager.loadingH5webAfterLogin(userId);
    }

    public void refreshHostAfterPermission() {
        // Rebuilds every server address from Config.hostUrl, so a host changed after NConstants
        // loaded takes effect.
        NConstants.refreshHost(Config.hostUrl);
    }

    /**
     * 上报必须权限的申请结果
     */
    public void afterPermissions() {
        // An empty message means every required permission passed, which gives error code 0;
        // otherwise the code is 1. The result is sent as lifecycle type 15.
        String errorMsg = PermissionUtils.checkPermissionMsg(PermissionNameList.getMustList());
        HashMap<String, Object> map = new HashMap<>();
        map.put(OneSDKManager.ERROR_CODE, errorMsg.isEmpty() ? 0 : 1);
        map.put(OneSDKManager.ERROR_MSG, errorMsg);
        onLifeCallBack(15, map);
    }

    // ---------------------游戏按名称调用的功能----------------------
    public void queryOrderDetail(Map map) {
        HashMap<String, String> params = new HashMap<>();
        // String.valueOf turns a missing orderNumber into the text "null" rather than failing.
        params.put("orderNumber", String.valueOf(map.get("orderNumber")));
        requestOneSDKServer(NConstants.queryOrderDetail_Url, params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String data) {
                // The data field reaches the game as code 44; failures are sent as code 45 with
                // code&message.
                onCallBack(44, data);
            }

            @Override
            public void onError(int code, String errorMessage) {
                onCallBack(45, code + "&" + errorMessage);
            }
        });
    }

    /**
     * Passes addiction results to the game listener, with the map serialized as a JSON object
     * string.
     */
    private final GameAddictionListener addictionListener = new GameAddictionListener() {
        @Override
        public void onAddictionCallBack(int code, HashMap<String, Object> map) {
            onCallBack(code, new JSONObject(map).toString());
        }
    };

    public void getAddictionInfo() {
        // The listener is set before each request so that results reach the game through
        // onCallBack.
        preventAddictionManager.setGameListener(addictionListener);
        preventAddictionManager.certificationStateServers((String) data.get("appKey"));
    }

    public void showAddictionDialog() {
        preventAddictionManager.setGameListener(addictionListener);
        preventAddictionManager.startH5AddictionDialog();
    }

    public void gameActionStatistics(Map map) {
        // The game's map is converted to strings and posted; the reply is only logged.
        postAndLog(NConstants.gameActionStatistics_Url, map);
    }

    public void deliveryNotify(Map map) {
        postAndLog(NConstants.deliveryNotify_Url, map);
    }
}
