/*
 * The one callback through which SDK results reach the game as a code and a message.
 */
package com.baidu.mgame.onesdk.callbacks;

public interface OneSDKListener {
    void onCallBack(int code, String msg);
}
