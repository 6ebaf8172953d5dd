/*
 * Callback that receives a login failure code and message.
 */
package com.baidu.mgame.onesdk.callbacks;

public interface OneSdkFunListener {
    void onLoginFail(int code, String msg);
}
