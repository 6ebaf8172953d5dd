/*
 * Hosts the Unity player and bridges the game to a channel SDK entry and a data-reporting entry.
 * The game-facing methods at the end forward requests to these two entries. SDK callbacks come
 * back through one listener and are relayed to Unity as string messages. Both entries are created
 * only in InitAction, which also sets isSDKReady. Until then, most lifecycle overrides skip the
 * SDK forward and only call super. isInitSuccess separately records whether the SDK's own
 * initialisation reported success.
 */
package com.bridetra.sopplugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.baidu.mgame.onesdk.OneSDK;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.bridetra.commonmta.ReportDataEntry;
import com.bridetra.commononesdk.ChannelSDKEntry;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Properties;

public class MainActivity extends UnityPlayerActivity {

    private static final String TAG = "====>>MainActivity";

    /**
     * Every SendToUnity message is addressed to the GameObject with this name, so a GameObject
     * with this exact name must be present in the running Unity scene.
     */
    private String gameObjectName = "Global";

    private ChannelSDKEntry channelSDKEntry; // 渠道SDK的接入类
    private ChannelSDKEntry.EntryListener mEntryListener;

    private ReportDataEntry reportDataEntry;    // 数据上报sdk

    /**
     * isInitSuccess takes its value from onInitEnd's success flag. isSDKReady only means
     * InitAction has created the entries.
     */
    private boolean isInitSuccess;  // sdk初始化成功
    private boolean isSDKReady;        // sdk初始化完成

    // ---------------------Activity方法----------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both entries stay null until InitAction runs. The isSDKReady checks in the lifecycle
        // methods guard against forwarding to them before then.
        channelSDKEntry = null;
        reportDataEntry = null;
        isInitSuccess = false;
        isSDKReady = false;
        // Each callback is relayed under a fixed message name that must match a Unity method
        // exactly, including case. For example, onAddictionDialogCallBack sends
        // "onAddictionDialogCallback", and onOneSDKCallBack sends "OnOneSDKCallBack".
        mEntryListener = new ChannelSDKEntry.EntryListener() {
            @Override
            public void onInitEnd(boolean success, Activity activity) {
                // The reporting entry is initialised with the activity that the channel SDK passes
                // back, not with this field's owner directly.
                reportDataEntry.init(activity);
                LogUtils.v(TAG, "SDKInit");
                isInitSuccess = success;
                SendToUnity("SDKInit", success ? "true" : "false");
            }

            @Override
            public void returnOrderNo(final String orderNo) {
                SendToUnity("ReturnOrderNo", orderNo);
            }

            @Override
            public void onPaymentEnd(String orderNo) {
                SendToUnity("PayCallback", orderNo);
            }

            @Override
            public void onExitSDK(String jsonResult) {
                SendToUnity("ExitSDK", jsonResult);
            }

            @Override
            public void onGetAddictionInfo(final String json) {
                SendToUnity("onGetAddictionInfo", json);
            }

            @Override
            public void onAddictionDialogCallBack(String json) {
                SendToUnity("onAddictionDialogCallback", json);
            }

            @Override
            public void onOneSDKCallBack(final String json) {
                SendToUnity("OnOneSDKCallBack", json);
            }
        };

        LogUtils.v(TAG, "init");
    }

    // 初始化SDK
    private void InitAction(String appid, String channelID){
        // This is the only place both entries are created, and the oaid passed in is whatever
        // ChannelApplication holds at this moment. isSDKReady is set last, which switches on the
        // gated lifecycle forwards.
        channelSDKEntry = new ChannelSDKEntry(this);
        channelSDKEntry.init(mEntryListener,ChannelApplication.oaid);
        reportDataEntry = new ReportDataEntry();
        reportDataEntry.SetParams(appid,channelID);
        isSDKReady = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before InitAction has run, channelSDKEntry is null, so this check reduces the method to
        // the super call alone.
        if(isSDKReady){
            channelSDKEntry.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isSDKReady){
            channelSDKEntry.onResume();
            reportDataEntry.onResume();

            // Unity is notified of resume, restart and pause only after the SDK, and for resume
            // and pause the reporting entry, have been told.
            SendToUnity("onResume","from android");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(isSDKReady){
            channelSDKEntry.onRestart();
            SendToUnity("onRestart","from android");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isSDKReady){
            channelSDKEntry.onPause();
            reportDataEntry.onPause();

            SendToUnity("onPause","from android");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(isSDKReady){
            channelSDKEntry.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isSDKReady){
            channelSDKEntry.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // The framework's back handling runs first, and only then does the SDK see the back press.
        super.onBackPressed();
        if(isSDKReady){
            channelSDKEntry.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(isSDKReady){
            channelSDKEntry.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These two results go straight to the OneSDK singleton without the isSDKReady check, so
        // they are forwarded even before InitAction.
        OneSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OneSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(isSDKReady){
            channelSDKEntry.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key reaches the SDK. Its return value is discarded, so super.onKeyDown
        // decides the result for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(isSDKReady){
                channelSDKEntry.onKeyDown(keyCode,event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // ---------------------SOP SDK调用Unity 相关方法----------------------
    public void SendToUnity(String methodName, String params){
        LogUtils.v(TAG, "SendToUnity:"+methodName+","+params);
        // The Unity method named here receives params as its single string argument.
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, params);
    }


    // ---------------------SOP SDK调用相关方法----------------------

    @SuppressWarnings("unused") // Android反射机制调用
    private void pay(HashMap<String, Object> playerMap){
        // channelSDKEntry is assigned only in InitAction, so this call and the other unchecked
        // game-facing calls below need InitAction to have run first.
        channelSDKEntry.pay(playerMap);
    }

    @SuppressWarnings("unused")
    private void checkPay(String orderID){
        channelSDKEntry.checkPay(orderID);
    }

    // 游戏调用查询防沉迷信息
    @SuppressWarnings("unused")
    public void getAddictionInfo() {
        channelSDKEntry.getAddictionInfo();
    }

    // 游戏调用显示防沉迷弹窗
    @SuppressWarnings("unused")
    public void showAddictionDialog() {
        channelSDKEntry.showAddictionDialog();
    }

    @SuppressWarnings("unused")
    private void sendKVEvent(final String kvEventName){
        LogUtils.v(TAG, "sendKVEvent: ."+kvEventName);
        // Among the game-facing calls, only this one checks isSDKReady, so it becomes a logged
        // no-op before initialisation.
        if(isSDKReady){
            channelSDKEntry.sendKVEvent(kvEventName);
        }
    }



    @SuppressWarnings("unused")
    private void callDeliveryNotify(final String productId){
        channelSDKEntry.CallDeliveryNotify(productId);
    }

    @SuppressWarnings("unused")
    private void OnEventTutorial(String step) // 事件步骤
    {
        // The reporting calls go to reportDataEntry, which is also created only in InitAction and
        // set up by onInitEnd.
        reportDataEntry.OnEventTutorial(step);
    }

    @SuppressWarnings("unused")
    private void OnEventRegister(String accountId)
    {
        reportDataEntry.OnEventRegister(accountId,true);
    }

    @SuppressWarnings("unused")
    private void OnEventPurchase(Properties eventData)
    {
        reportDataEntry.OnEventPurchase(eventData);
    }

    @SuppressWarnings("unused")
    private void OnEventPredefine(Properties eventData)
    {
        reportDataEntry.OnEventPredefine(eventData);
    }

    @SuppressWarnings("unused")
    private void OnEventCustom(String eventName, Properties eventData)
    {
        reportDataEntry.OnEventCustom(eventName,eventData);
    }

    @SuppressWarnings("unused")
    public String getSdkChannel() {
        return channelSDKEntry.getSdkChannel();
    }

    @SuppressWarnings("unused")
    public boolean isSupportFunction(final String funcName){
        // This log uses the GameObject name as its tag instead of TAG.
        LogUtils.v(gameObjectName,"isSupportFunction: ."+funcName);
        return channelSDKEntry.isSupportFunction(funcName);
    }

    @SuppressWarnings("unused")
    public boolean isInitSuccess(){return isInitSuccess;}

    // 自定义接口进行测试
    @SuppressWarnings("unused")
    public String getCustomParam(){
        return "Test Custom Param";
    }
}
