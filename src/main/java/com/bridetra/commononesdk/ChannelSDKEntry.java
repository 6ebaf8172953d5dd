/*
 * Wraps the OneSDK singleton for one activity: it forwards lifecycle events, payment,
 * anti-addiction and statistics requests to the SDK, and turns the SDK's numeric callbacks into
 * EntryListener calls. init must run first, because it stores the listener and registers this
 * object with the SDK before starting SDK init; onCallBack and onKeyDown both use that listener.
 * Device and channel ids are filled by getIds only on an init-success or login-cancel callback.
 * sendKVEvent attaches those ids to each statistics event, so events sent earlier carry nulls.
 */
package com.bridetra.commononesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mgame.onesdk.OneSDK;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.baidu.mgame.onesdk.utils.LogUtils;

import java.util.HashMap;

public class ChannelSDKEntry implements OneSDKListener {
    /**
     * The SDK is a shared singleton, so every instance of this class talks to the same object.
     */
    private OneSDK onesdk = OneSDK.getInstance();

    private Activity mainActivity = null;

    private EntryListener mEntryListener;
    private String androidid=null;
    private String deviceid=null;
    private String channel=null;
    private String subChannel=null;
    private String oaid=null;
    private final static String TAG = "====>>ChannelSDKEntry";


    public interface EntryListener {
        void onInitEnd(boolean result, Activity activity);
        void onPaymentEnd(String msg);
        void onExitSDK(String msg);
        void onOneSDKCallBack(String msg);
        void onGetAddictionInfo(String msg);
        void onAddictionDialogCallBack(String msg);
        void returnOrderNo(String OrderNo);
    }

    public ChannelSDKEntry(Activity activity) {
        mainActivity = activity;
    }



    /**
     * The oaid given here is the only source of that id; getIds later turns a null value into an
     * empty string.
     */
    public void init(EntryListener listener, String oaidid) {
        LogUtils.v(TAG, "init:"+oaidid);
        oaid=oaidid;
        mEntryListener = listener;
        setListener();
        initOneSDK();
    }

    /**
     * deviceid falls back to the Android id when the SDK has no getDeviceId or returns null or
     * empty, so a null device id becomes the ANDROID_ID value. channel and subChannel are fetched
     * only while still null or empty, so a second run after a login cancel keeps the earlier
     * values.
     */
    private void getIds()
    {
        androidid = getAndroidId(mainActivity);
        LogUtils.v(TAG, "androidid is "+androidid);

        if (oaid==null || oaid.equals(""))
        {
            oaid="";
            LogUtils.v(TAG, "oaid is null");
        }
        deviceid="";
        if (onesdk.isSupportFunction("getDeviceId"))
        {
            deviceid=onesdk.callStringFunction("getDeviceId");
        }

        if (deviceid==null || deviceid.equals(""))
        {
            deviceid=androidid;
            LogUtils.v(TAG, "deviceid is null");
        }
        if (channel==null || channel.equals(""))
        {
            channel=onesdk.callStringFunction("getSdkChannel");
            LogUtils.v(TAG, "channel is "+channel);
        }
        if (subChannel==null || subChannel.equals(""))
        {
            subChannel=onesdk.callStringFunction("getSubSdkChannel");
            LogUtils.v(TAG, "subChannel is "+subChannel);
        }
    }

    public void pay(HashMap<String, Object> prize) {
        LogUtils.v(TAG, "pay start");
        onesdk.callFunction("pay", prize);
    }

    /**
     * The query result does not come back as a return value; it arrives later through onCallBack.
     */
    public void checkPay(String OrderNo) {
        HashMap prize = new HashMap();
        prize.put("orderNumber",OrderNo);
        onesdk.callFunction("queryOrderDetail", prize);
    }
    public void getAddictionInfo() {
        LogUtils.v(TAG, "getAddictionInfo start");
        onesdk.callFunction("getAddictionInfo");
    }
    public void showAddictionDialog() {
        LogUtils.v(TAG, "showAddictionDialog start");
        onesdk.callFunction("showAddictionDialog");
    }

    public void onBackPressed() {
        onesdk.onBackPressed();
    }

    public void onStart() {
        onesdk.onStart();
    }

    public void onResume() {
        onesdk.onResume();
    }

    public void onRestart() {
        onesdk.onRestart();
    }

    public void onPause() {
        onesdk.onPause();
    }

    public void onStop() {
        onesdk.onStop();
    }

    public void onDestroy() {
        onesdk.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        onesdk.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onesdk.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.v(TAG, "onRequestPermissionsResult:"+requestCode);
        onesdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        onesdk.onConfigurationChanged(newConfig);
    }

    /**
     * If the SDK offers its own exit flow, it handles the key; otherwise the listener is told
     * directly with "from android". keyCode and event are not read.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if(onesdk.isSupportFunction("exitSDK")) {
            LogUtils.v(TAG, "onKeyDown 0");
            onesdk.callFunction("exitSDK");
        } else {
            LogUtils.v(TAG, "onKeyDown 1");
            mEntryListener.onExitSDK("from android");
        }
    }

    private void setListener() {
        onesdk.setListener(this);
    }

    /**
     * Ends the whole process right after finishing the activity, not just the activity.
     */
    public void finish() {
        this.mainActivity.finish();
        System.exit(0);
    }

    /**
     * Builds the {code, msg} JSON once and reuses it for the listener and the logs. Codes 1 and 2
     * report the init result, 111 and 113 forward anti-addiction results, 31 to 36 and 42 report
     * payment end, and 44 returns the order number. Codes not listed skip the switch and reach
     * only onOneSDKCallBack.
     */
    @Override
    public void onCallBack(final int code, final String msg) {
        LogUtils.v(TAG, "call back:" + code + " - " + msg);
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            case -1:
                showDialog(msg);
                break;
            case 111:
                mEntryListener.onGetAddictionInfo(data.toString());
                LogUtils.v("ADDICTION_INFO", data.toString());
                break;
            case 113:
                mEntryListener.onAddictionDialogCallBack(data.toString());
                LogUtils.v("ADDICTION_STATUS", data.toString());
                break;
            // 初始化failed / succ
            case 1:
                // Ids are read only after init succeeds, since getIds queries the SDK for device
                // and channel values.
                getIds();
                mEntryListener.onInitEnd(true, mainActivity);
                if (onesdk.isSupportFunction("createFloatButton")) {
                    onesdk.callFunction("createFloatButton");
                }
                LogUtils.v(TAG, "INIT_SUCCESS" + ":" + data.toString());
                break;
            case 2:
            {
                mEntryListener.onInitEnd(false, mainActivity);
                LogUtils.v(TAG, "INIT_FAIL" + ":" + data.toString());
            }
            break;
            // 登陆success / failed / cancel
            case 11:
                LogUtils.v(TAG, "LOGIN_SUCCESS" + ":" + data.toString());
                break;
            case 12:
                LogUtils.v(TAG, "LOGIN_FAIL" + ":" + data.toString());
                break;
            case 13:
                getIds();
                LogUtils.v(TAG, "LOGIN_CANCEL" + ":" + data.toString());
                break;
            // 注销
            case 21:
            case 22:
            case 23:
                showDialog(msg);
                LogUtils.v(TAG, "LOGOUT" + ":" + data.toString());
                break;

            // 支付return order / start / end success / failed / cenceled
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 42:

                showDialog(msg);
                mEntryListener.onPaymentEnd(data.toString());
                LogUtils.v(TAG, "PAYEND" + ":" + data.toString());
                break;
            case 44:
                showDialog(msg);
                mEntryListener.returnOrderNo(data.toString());
                LogUtils.v(TAG, "OrderNo" + ":" + data.toString());
                break;

            case 45:
            case 47:
            case 48:
                showDialog(msg);
                break;
            case 81:
                showDialog(msg);
                // After showing the message, code 81 reopens the SDK's login flow.
                onesdk.callFunction("openLogin");
                LogUtils.v("ReceiveSDKMsg", data.toString());

                break;
            case 82:
            case 83:
                showDialog(msg);
                LogUtils.v("ReceiveSDKMsg", data.toString());
                break;
            case 91:
                if (onesdk.isSupportFunction("destoryFloatButton")) {
                    onesdk.callFunction("destoryFloatButton");
                }
                // finish exits the process, so for code 91 the final onOneSDKCallBack call is
                // never reached.
                finish();
                break;
        }
        mEntryListener.onOneSDKCallBack(data.toString());
    }

    public void showDialog(String info)
    {

    }

    private void exitGameDirectly() {
        this.mainActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }



    public void sendKVEvent(String data) {
        // The data string must be a JSON object whose fields become the SDK parameters. The five
        // id entries below overwrite any keys of the same name; fchannel carries the SDK channel
        // and channel carries the sub-channel.
        HashMap prize = JSONObject.parseObject(data,HashMap.class);
        prize.put("androidid", androidid);
        prize.put("oaid", oaid);
        prize.put("deviceid", deviceid);
        prize.put("fchannel", channel);
        prize.put("channel", subChannel);
        onesdk.callFunction("gameActionStatistics", prize);
    }



    private void initOneSDK() {
        // The init result comes back through onCallBack as code 1 or 2, where ids are read and the
        // listener is told.
        HashMap configMap = new HashMap();

        configMap.put("appKey", "YOUR_APP_KEY");
        configMap.put("appSecret", "YOUR_APP_SECRET");
        configMap.put("privateSecret", "YOUR_PRIVATE_SECRET");
        onesdk.init(mainActivity, configMap);
    }

    /**
     * When the SDK lacks deliveryNotify, this neither calls nor logs anything.
     */
    public void CallDeliveryNotify(String OrderID) {
        HashMap prize = new HashMap();
        prize.put("oneSDKTradeNo",OrderID);
        if (onesdk.isSupportFunction("deliveryNotify")) {
            Log.d(TAG, "CallDeliveryNotify: "+OrderID);
            onesdk.callFunction("deliveryNotify", prize);
        }
    }

    /**
     * Reads the sub-channel fresh from the SDK rather than from the cached subChannel field.
     */
    public String getSdkChannel() {
        return onesdk.getSubSdkChannel();
    }

    /**
     * Static, so it needs only a Context; it reads Settings.Secure.ANDROID_ID through that
     * context's content resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public boolean isSupportFunction(String funcName) {
        return onesdk.isSupportFunction(funcName);
    }
}
