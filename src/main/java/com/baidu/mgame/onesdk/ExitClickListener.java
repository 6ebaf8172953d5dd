/*
 * Dialog button listener that reports exit to the SDK through onCallBack with code 91 and the text
 * exit, ignoring which button was pressed.
 */
package com.baidu.mgame.onesdk;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    private final OneSDK sdk;

    ExitClickListener(OneSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        sdk.onCallBack(91, "exit");
    }
}
