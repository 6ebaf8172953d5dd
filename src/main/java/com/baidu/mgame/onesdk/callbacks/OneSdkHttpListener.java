/*
 * Result callback for server requests: data on success, a code and a message on failure.
 */
package com.baidu.mgame.onesdk.callbacks;

public interface OneSdkHttpListener {
    void onResponse(int code, String data);

    void onError(int code, String errorMessage);
}
