/*
 * Exposes methods that WebView JavaScript can call through @JavascriptInterface. They open QQ or a
 * URL, close the tracked dialog, post a minor-status string on the EventBus, or end the process. A
 * single instance keeps the context from the first getInstance call. The dialog is held statically
 * and replaced through setDialog.
 */
package com.baidu.mgame.onesdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.baidu.mgame.onesdk.certification.AddictionHandler;
import com.baidu.mgame.onesdk.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JsBridge {

    private Context mContext;
    private static JsBridge jsBridge;
    private static Dialog mDlg;

    public static JsBridge getInstance(Context context) {

        // The instance is created once, and contexts passed on later calls are ignored.
        if (jsBridge == null) {
            jsBridge = new JsBridge(context);
        }
        return jsBridge;
    }

    private JsBridge(Context context) {
        mContext = context;
    }

    public void setDialog(Dialog dlg) {

        // The previous dialog is dismissed if it is showing, so only one dialog is tracked at a
        // time.
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
        }
        mDlg = dlg;
    }

    @JavascriptInterface
    public void openUrl(String params) {

        try {

            // params is JSON with an int "type" and a string "url". optInt gives 0 when "type" is
            // absent, so such a payload takes the QQ branch. Types 1 and 4 and above do nothing,
            // and malformed JSON is caught and printed.
            JSONObject obj = new JSONObject(params);
            int type = obj.optInt("type");
            String url = obj.optString("url");
            LogUtils.d("onesdk", "js返回：type:" + type + "  url:" + url);
            switch (type) {

                case 0://QQ

                    if (UtilTool.isQQInstall(mContext)) {
                        mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq"));
                    } else {
                        Toast.makeText(mContext, "请安装QQ客户端", Toast.LENGTH_LONG).show();
                    }
                    break;

                case 2:
                case 3:
                    // Types 2 and 3 open the URL in a browsable viewer. Clearing component and
                    // selector leaves resolution to the action, category and URI.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    viewIntent.setComponent(null);
                    viewIntent.setSelector(null);
                    mContext.startActivity(viewIntent);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭弹窗
     */
    @JavascriptInterface
    public void closeOneSDKDialog() {

        LogUtils.e("onesdk", "to closeOneSDKDialog");
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
            mDlg = null;
        }
    }

    /**
     * @param isMinor true--未成年
     */
    @JavascriptInterface
    public void isMinor(String isMinor) {

        LogUtils.e("onesdk", "to isMinor is " + isMinor);
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
            mDlg = null;
        }
        // The dialog is dismissed first. The raw string is then posted as a "js_transfer" event
        // for subscribers to interpret.
        MessageEvent msg = new MessageEvent();
        msg.setType("js_transfer");
        msg.setCustomMsg(isMinor);
        EventBus.getDefault().post(msg);
    }

    /**
     * 关闭游戏
     */
    @JavascriptInterface
    public void stopOneSDKGame() {

        LogUtils.e("onesdk", "to stopOneSDKGame");
        // The addiction handler is stopped before System.exit(0) ends the process. Nothing after
        // the exit runs.
        AddictionHandler.getInstance(Looper.getMainLooper()).stopHandler();
        System.exit(0);
    }

}
