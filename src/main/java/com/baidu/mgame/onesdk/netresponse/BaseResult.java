/*
 * Wraps the raw response body text for listeners.
 */
package com.baidu.mgame.onesdk.netresponse;

/**
 * 服务器返回的内容
 */
public class BaseResult {
    private String mContent;

    public BaseResult(String content) {
        mContent = content;
    }

    public String getmContent() {
        return mContent;
    }
}
