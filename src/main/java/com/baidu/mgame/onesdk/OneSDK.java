/*
 * Adapts the UC game SDK to the OneSDKAbstract callback contract as a lazily created singleton.
 * Init goes through a popup config and a permission check to permissionAfterInit, which registers
 * eventReceiver and starts the SDK. Init, login, pay, exit and logout results then arrive
 * asynchronously at the receiver's @Subscribe methods, which map them to onCallBack and
 * onLifeCallBack codes. A channel login is verified with sessionVerification before the game hears
 * of it. Pay first syncs the order with the server for a OneSDK order number and stores order
 * fields that the later pay-success event reads, so they describe only the latest order.
 */
package com.baidu.mgame.onesdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.baidu.mgame.onesdk.callbacks.OneSDKPopupCallBack;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.crash.CrashManager;
import com.baidu.mgame.onesdk.model.UmengModel;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.permissions.PermissionUtils;
import com.baidu.mgame.onesdk.utils.CheckTool;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.UtilTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSDK extends OneSDKAbstract {
    private static final String TAG = "OneSDK";
    private static final String TAG_LOGIN = TAG + "-LOGIN";
    private static final String TAG_PAY = TAG + "-PAY";
    /**
     * Sent as app_name with each channel pay request.
     */
    private final String mAppName = "晴川乐园";
    /**
     * Set by openLogin and read when the SDK reports login success, where it becomes the ext
     * verification parameter.
     */
    private String extendInfo = "";
    private static OneSDK mInstance = null;
    // 临时订单号变量
    private String cporder, extend, oneorder, moneyYuan, productName;

    /**
     * Lazy and synchronized, so concurrent first calls share one instance; the private constructor
     * makes this the only way to obtain it.
     */
    public static synchronized OneSDK getInstance() {
        if (mInstance == null) {
            mInstance = new OneSDK();
        }
        return mInstance;
    }

    private OneSDK() {

    }

    @Override
    public void init() {
        // The permission check runs inside the popup-config callback, so nothing below starts
        // until initPopConfig calls back.
        initPopConfig(new OneSDKPopupCallBack() {
            @Override
            public void initPopupCallBack() {
                PermissionUtils.getInstance(activity);
                // With the permissions already granted the SDK starts now; otherwise a request is
                // issued and onRequestPermissionsResult calls permissionAfterInit on success.
                if (PermissionUtils.checkPermission(PermissionNameList.getMustList(),
                        PermissionNameList.getNormalList())) {
                    permissionAfterInit();
                } else {
                    PermissionUtils.requestPermission();
                }
            }
        });
    }

    /**
     * Must run before login, pay, exit or logout, since it registers the receiver that handles the
     * SDK results and starts the SDK.
     */
    public void permissionAfterInit() {
        // 注册SDK消息监听
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);

        ParamInfo gameParamInfo = new ParamInfo();
        // Integer.parseInt throws NumberFormatException if the configured game id is not a plain
        // integer, and this method does not catch it.
        gameParamInfo.setGameId(Integer.parseInt(Config.gameId));
        // Only the exact value "0" selects landscape; any other value, such as "1", gives
        // portrait.
        if (Config.orientation.equals("0")) {
            // 横版
            gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
        } else {
            // 竖版
            gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        }
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        // Tells the SDK permissions were already handled, since the permission step runs before
        // this method.
        sdkParams.put("game_had_request_permission", true);
        try {
            UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
        } catch (AliLackActivityException e) {
            // A missing activity is only printed; no init-failure callback is sent from here.
            e.printStackTrace();
        }
    }

    /**
     * 渠道登录入口
     */
    public void openLogin() {
        // An empty map makes mapInfo.get return null, so extendInfo becomes the text "null", not
        // an empty string.
        openLogin(new HashMap<String, Object>());
    }

    /**
     * 渠道登录入口
     */
    public void openLogin(Map<String, Object> mapInfo) {
        Log.d(TAG, "开始登录 openLogin");
        // The begin event is reported before the SDK call, so it fires even if login then throws.
        onLifeCallBack(7, OneSDKManager.buildEventMap("Login_begin"));
        try {
            // Concatenation turns a missing key into "null"; an ext value of 42 becomes "42".
            extendInfo = "" + mapInfo.get("extendInfo");
            UCGameSdk.defaultSdk().login(activity, null);
        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
            // Only synchronous failures land here; later ones arrive through onLoginFailed with
            // the same code 12.
            onCallBack(12, "登录失败" + e.getMessage());
        }
    }

    /**
     * Called from onLoginSucc; on success userId and the crash reporter are set from the response
     * before the game is notified.
     */
    private void loginServer(HashMap<String, String> hashMap) {
        Log.d(TAG_LOGIN, "sessionVerification called. data: " + hashMap);
        sessionVerification(hashMap, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String data) {
                Log.d(TAG_LOGIN, "sessionVerification called success. code: " + code + " msg: " + data);
                JSONObject verifyJson = null;

                try {
                    verifyJson = new JSONObject(data);
                    // If the response is not JSON or lacks uid, the exception is only printed and
                    // userId keeps its earlier value, yet the success callbacks below still run.
                    userId = verifyJson.getString("uid");
                    CrashManager.Config(verifyJson.getString("uid"), Config.gameId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLifeCallBack(1, OneSDKManager.buildLoginChannelMap("Login", userId, token));
                // The game receives the raw server response as the code-11 payload.
                onCallBack(11, data);
                loadingH5webAfterLogin();
                saveHistory("login", "null", "null", "");
            }

            @Override
            public void onError(int code, String errorMessage) {
                Log.d(TAG_LOGIN, "sessionVerification called success. code: " + code + " errorMessage: " + errorMessage);
                // Server rejections go to loginOneSDKError, not the channel login-failure path.
                loginOneSDKError(code, errorMessage);
            }
        });
    }

    /**
     * 渠道退出
     */
    public void exitSDK() {
        try {
            UCGameSdk.defaultSdk().exit(activity, null);
            // Reported right after the exit request is issued, before the SDK's exit-success or
            // exit-cancel event arrives.
            onLifeCallBack(4, null);
            LogUtils.d(TAG, "渠道退出 exitSDK");
        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance registered in permissionAfterInit, so later SDK
        // events no longer reach these callbacks.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        preventAddictionManager.onDestroy();
    }

    // 初始化UC登录支付回调
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // Init success reports code 1, records a history entry with placeholder values and starts
        // the analytics model with the configured key, channel and debug flag.
        @Subscribe(event = 1)
        private void onInitSucc() {
            onCallBack(1, "初始化成功");
            saveHistory("login", "null", "null", "null");
            onLifeCallBack(5, null);
            // 初始化友盟统计SDK
            UmengModel.getInstance().initUmeng(activity, Config.umengAppKey, Config.channelName, Config.debugMode);
            Log.d(TAG, "初始化成功 onInitSucc");
        }

        @Subscribe(event = 2)
        private void onInitFail() {
            onCallBack(2, "初始化失败");
            Log.d(TAG, "初始化失败 onInitFail");
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            onCallBack(12, "登录失败" + msg);
            onLifeCallBack(8, OneSDKManager.buildLoginChannelMap("Login_channel_fail", "-1", msg));
            Log.d(TAG, "登录失败 onLoginFail");
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // The SDK session id goes in as token, uid stays empty and ext carries the extendInfo
            // stored by the last openLogin.
            HashMap<String, String> verifyData = new HashMap<>();
            // 需要使用sdk进行登录验证的参数
            verifyData.put("uapi_key", Config.gameId);
            verifyData.put("uid", "");
            verifyData.put("token", sid);
            verifyData.put("ext", extendInfo);
            loginServer(verifyData);
            Log.d(TAG, "渠道登录成功 onLoginSucc");
        }

        @Subscribe(event = 7)
        private void onPaySucc(Bundle callbackData) {
            Log.i(TAG_PAY, "pay_succ " + "此处为支付成功回调:" + "( callback data = " + callbackData.getString("response"));
            // The bundle is marked and logged only; it is not passed on.
            callbackData.putString("result", "00");
            Log.d(TAG_PAY, "uc_pay called success. data: " + callbackData);

            // Uses the order fields saved by the latest pay, with an empty channel order number
            // since none is read from the bundle.
            notifyPaymentSuccess(cporder, extend, oneorder, "", moneyYuan);
        }

        @Subscribe(event = 8)
        private void onPayUserExit() {
            // User cancellation maps to code 42, distinct from the code 33 used for failures.
            onCallBack(42, "取消支付");
            onLifeCallBack(12, null);
        }

        @Subscribe(event = 8)
        private void onPayFailed(String msg) {
            Log.d(TAG_PAY, "uc_pay called fail. msg: " + msg);
            onCallBack(33, "支付失败: msg = " + msg);
            onLifeCallBack(13, OneSDKManager.buildPayChannelMap(
                    "Pay_channel_fail", "", "-1", msg));
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            // Exit success and exit cancel send the same text and differ only in code, 91 versus
            // 108.
            onCallBack(91, "退出接口调用");
            Log.d(TAG, "退出接口 onExitSucc");
        }

        @Subscribe(event = 16)
        private void onExitCancel() {
            onCallBack(108, "退出接口调用");
            Log.d(TAG, "退出接口 onExitCancel");
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.d(TAG, "退出账号成功");
            onCallBack(21, "logout success!");
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.d(TAG, "退出账号失败");
            onCallBack(22, "logout fail!");
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String msg) {
            // An account-switch request is handled as a plain logout, so the game learns of it
            // through the logout events.
            logout();
        }
    };

    /**
     * 注销方法
     * <p>
     * 完成sdk账号注销
     * </p>
     */
    public void logout() {
        try {
            // Results arrive through onLogoutSucc or onLogoutFailed; an uninitialized SDK is
            // skipped without any callback.
            UCGameSdk.defaultSdk().logout(activity, null);
        } catch (AliNotInitException e) {

        } catch (AliLackActivityException e) {
            LogUtils.d(TAG, "activity为空，异常处理");
        }
    }

    /**
     * 渠道支付入口
     */
    public void pay(final Map<String, Object> mapInfo) {
        /**
         * 支付申请
         */
        onLifeCallBack(11, null);
        String parMoney = mapInfo.get("money") + "";
        // The raw money value is sent to the server as payfee, while the converted moneyYuan is
        // what the channel receives as order_amount.
        moneyYuan = UtilTool.fromFenToYuan(parMoney);
        productName = mapInfo.get("productName") + "";
        String productId = mapInfo.get("productId") + "";
        // This local shadows the extendInfo field, so paying leaves the login ext value unchanged.
        final String extendInfo = mapInfo.get("extendInfo") + "";
        final String cpOrderNo = mapInfo.get("orderNo") + "";
        final String serverId = mapInfo.get("serverId") + "";

        /**
         * 同步订单参数
         */
        HashMap<String, String> params = new HashMap<>();
        params.put("orderNo", cpOrderNo);
        params.put("gameKey", Config.gameId);
        // userId and userToken are sent empty; the order is identified by the CP order number and
        // game key.
        params.put("userId", "");
        params.put("payfee", parMoney);

        params.put("userToken", "");
        params.put("serverId", serverId);
        params.put("ext", extendInfo);
        // 产品id
        params.put("productcode", productId);
        Log.d(TAG_PAY, "pay called. data: " + params);
        // 同步订单，返回OneSDK订单号
        syncOrderNoNetWork(params, new OneSdkHttpListener() {
            @Override
            public void onResponse(int code, String data) {
                Log.d(TAG_PAY, "pay called success. code: " + code + " msg: " + data);
                // The reply body is the OneSDK order number, used below as attach_info and stored
                // as oneorder.
                onLifeCallBack(2, OneSDKManager
                        .buildPayChannelMap("shopping_sync", "", data, moneyYuan, Config.gameId, productName));

                SDKParams sdkParams = new SDKParams();

                sdkParams.put("app_name", mAppName);
                sdkParams.put("product_name", productName);
                sdkParams.put("order_amount", moneyYuan);
                // 支付成功后服务器回调的URL
                sdkParams.put("notify_url", NConstants.SERVER_HOST + "proxy/payProxy/uc_single");
                // 透传字段，传入OneSDK订单号
                sdkParams.put("attach_info", data);
                // CP订单号
                sdkParams.put("cp_order_id", cpOrderNo);

                // Stored before calling pay so onPaySucc, which reads no order data from its
                // bundle, can report them.
                cporder = cpOrderNo;
                oneorder = data;
                extend = extendInfo;
                try {
                    Log.d(TAG_PAY, "uc_pay called. params: " + sdkParams);
                    UCGameSdk.defaultSdk().pay(activity, sdkParams);
                } catch (Exception e) {
                    onCallBack(33, "UCGameSdk异常 " + e.getMessage());
                    onLifeCallBack(13, OneSDKManager
                            .buildPayChannelMap("Pay_channel_fail", "", "-1", e.getMessage()));
                }
            }

            @Override
            public void onError(int code, String message) {
                // A failed order sync never reaches the channel SDK.
                payOneSDKError(code, message);
            }
        });

    }

    /**
     * isNeedStat picks the lifecycle event: true reports a channel failure with code 13, false a
     * server failure with code 9. The game callback joins code and message with &, so 500 and
     * timeout give "500&timeout".
     */
    private void channelPayFailed(String extraTag, Object errorCode, String errorMessage, boolean isNeedStat) {
        Log.d(TAG_PAY, extraTag + " called fail. code: " + errorCode + " errorMessage: " + errorMessage);
        onCallBack(33, errorCode + "&" + errorMessage);

        // 区分是onesdk服务器返回的、还是渠道SDK返回的失败信息：
        if (isNeedStat) {
            onLifeCallBack(13, OneSDKManager
                    .buildPayChannelMap("Pay_channel_fail", "", errorCode + "", errorMessage));
        } else {
            onLifeCallBack(9, OneSDKManager
                    .buildPayChannelMap("Pay_onesdk_fail", "", String.valueOf(errorCode), errorMessage));
        }
    }

    // 通知CP支付成功
    private void notifyPaymentSuccess(String cpOrder, String extendInfo, String oneOrder, String channelOrder, String money) {
        // Builds the code-31 payload with the game, channel and OneSDK order numbers plus
        // extendInfo.
        JSONObject object = new JSONObject();
        try {
            object.put("gameTradeNo", cpOrder);
            object.put("channelTradeNo", channelOrder);
            object.put("oneSDKTradeNo", oneOrder);
            object.put("extendInfo", extendInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onCallBack(31, object.toString());
        // Records the pay in history with the converted amount, then reports the shopping event
        // with the product name kept from pay.
        saveHistory("pay", cpOrder, money, "null");
        onLifeCallBack(3, OneSDKManager.buildPayChannelMap("shopping",
                "", oneOrder, money, productName));
    }

    @Override
    public String getSdkVersion() {
        // Version and channel values come straight from Config.
        return Config.sdkVersion;
    }

    @Override
    public String getSdkChannel() {
        return Config.sdkChannel;
    }

    @Override
    public String getSubSdkChannel() {
        return Config.channelName;
    }

    // 权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // When PermissionUtils reports success, the deferred permissionAfterInit runs and finishes
        // the init path started in init.
        CheckTool.saveonRequestPermissionsResultState();
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults,
                new PermissionUtils.OnRequestResultNotifyListener() {
                    @Override
                    public void notifySuccess() {
                        permissionAfterInit();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CheckTool.saveonActivityResultState();
        // Every activity result is forwarded to PermissionUtils; nothing else handles it here.
        PermissionUtils.onActivityResult(requestCode, resultCode, data);
    }

}
