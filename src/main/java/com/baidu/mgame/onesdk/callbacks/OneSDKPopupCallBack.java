/*
 * Callback that initPopConfig runs after starting the pre-login page.
 */
package com.baidu.mgame.onesdk.callbacks;

public interface OneSDKPopupCallBack {
    void initPopupCallBack();
}
