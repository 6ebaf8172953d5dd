/*
 * Runnable that, when run, builds and shows a cancelable alert on the SDK's activity with a fixed
 * title, the stored message and one positive button that calls the given listener.
 */
package com.baidu.mgame.onesdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

class AlertRunnable implements Runnable {
    private final OneSDK sdk;
    private final String message;
    private final DialogInterface.OnClickListener listener;

    AlertRunnable(OneSDK sdk, String message, DialogInterface.OnClickListener listener) {
        this.sdk = sdk;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(sdk.activity).setTitle("提示").setMessage(this.message).setCancelable(true).setPositiveButton("确定", this.listener).show();
    }
}
