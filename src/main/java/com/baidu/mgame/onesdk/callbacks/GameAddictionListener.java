/*
 * Callback through which addiction results reach the game as a code and a map.
 */
package com.baidu.mgame.onesdk.callbacks;

import java.util.HashMap;

public interface GameAddictionListener {
    void onAddictionCallBack(int code, HashMap<String, Object> map);
}
