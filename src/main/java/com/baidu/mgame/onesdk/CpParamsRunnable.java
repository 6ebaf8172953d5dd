/*
 * Runnable that, when run, shows a cancelable dialog on the SDK's activity with a fixed
 * CP-parameters title, the buffer's text and one positive button bound to the given listener.
 */
package com.baidu.mgame.onesdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

class CpParamsRunnable implements Runnable {
    private final OneSDK sdk;
    /**
     * The buffer is read only in run, so text appended before the runnable executes still appears
     * in the dialog.
     */
    private final StringBuffer message;
    private final DialogInterface.OnClickListener listener;

    CpParamsRunnable(OneSDK sdk, StringBuffer message, DialogInterface.OnClickListener listener) {
        this.sdk = sdk;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(sdk.activity).setTitle("CP参数").setMessage(this.message.toString()).setCancelable(true).setPositiveButton("确定", this.listener).show();
    }
}
