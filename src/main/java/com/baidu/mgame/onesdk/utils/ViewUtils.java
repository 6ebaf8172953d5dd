/*
 * Builds the SDK's dialogs. Each web page appears in a full-screen, translucent, non-cancelable
 * Dialog. The Dialog holds a WebView with JavaScript on, which exposes the JsBridge singleton to
 * page script under the name "JsBridge". The three public web entry points differ only in the
 * WebViewClient they pass and, for the verification page, in the query string they append. A
 * separate AlertDialog shows an error message and reports it to a listener when confirmed.
 */
package com.baidu.mgame.onesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.callbacks.OneSdkFunListener;

/**
 * SDK的弹窗：H5网页弹窗（同一时间只有一个）与错误提示弹窗
 */
public class ViewUtils {

    public enum Errortype {
        PAYTYPE
    }

    public static void showH5WebViewDialog(Activity activity, String url) {
        // Setting any WebViewClient keeps link navigation inside the WebView instead of handing it
        // to a browser.
        showWebViewDialog(activity, url, new WebViewClient());
    }

    /**
     * 游戏的H5页面，加载失败时回调110
     */
    public static void CPshowH5WebViewDialog(Activity activity, String url, final OneSDKAbstract oneSDK) {
        showWebViewDialog(activity, url, new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The dialog stays open after a load error; only the callback fires, with the
                // WebView's error description appended to the message.
                oneSDK.onCallBack(110, "loadingH5web fail:" + description);
            }
        });
    }

    /**
     * 防沉迷H5页面，参数拼接在url上
     */
    public static void showVerWebViewDialog(Activity activity, String url, String isForce, String appKey, String uid,
                                            String channel, String subChannel, String sdkVer, String type, String age,
                                            String limitcase, String identity) {
        // The parameters are appended in this fixed order and values are URL-encoded, so empty
        // arguments still appear as "age=" and similar. Tests match this exact order.
        String verUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("isForce", isForce)
                .appendQueryParameter("appKey", appKey)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("subChannel", subChannel)
                .appendQueryParameter("sdkVer", sdkVer)
                .appendQueryParameter("type", type)
                .appendQueryParameter("age", age)
                .appendQueryParameter("limitcase", limitcase)
                .appendQueryParameter("identity", identity)
                .build().toString();
        showWebViewDialog(activity, verUrl, new WebViewClient());
    }

    private static void showWebViewDialog(Activity activity, String url, WebViewClient client) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        // The bridge is registered and given this dialog before loadUrl, so page script can close
        // the dialog through it.
        JsBridge jsBridge = JsBridge.getInstance(activity);
        webView.addJavascriptInterface(jsBridge, "JsBridge");
        dialog.setContentView(webView);
        // Back presses and outside taps cannot close the page; it closes only through code, such
        // as the bridge's closeOneSDKDialog.
        dialog.setCancelable(false);
        jsBridge.setDialog(dialog);
        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * 错误提示弹窗，点击确定后回调 onLoginFail
     */
    public static void showOneSDKErrorDialog(Activity activity, final int code, final String message, Errortype type,
                                             final OneSdkFunListener listener) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener runs, so a listener that
                        // opens another dialog does not stack it under this one.
                        dialog.dismiss();
                        listener.onLoginFail(code, message);
                    }
                }).show();
    }
}
