/*
 * Maps a fixed set of key strings to page path strings. Any key not in the table, including null,
 * gets "default". getInstance lazily creates one shared instance, which the constructor fills with
 * the four entries.
 */
package com.baidu.mgame.onesdk.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 游戏Key
 *
 */
public class GameKeyMatcher {

    private static final AtomicReference<GameKeyMatcher> INSTANCE = new AtomicReference<>();
    private Map<String, String> map = new HashMap<>();

    public GameKeyMatcher() {
        map.put("696d24673e90415a9820dcdc250184c1","pages/classes/friend_wz");
        map.put("df8979e126c04e6eabfb9fe65a928d67","pages/classes/friend_jxjh");
        map.put("e94d148f4ddb4510b597bc6a16844a6d","pages/classes/friend_chu");
        map.put("c3dce1e45400430f86d5a75a79ab9bb5","pages/classes/activity");
    }

    /**
     * 获取GameKeyMatcher实例，如果不存在，则创建一个（单例）
     *
     * @return GameKeyMatcher实例，单例
     */
    public static GameKeyMatcher getInstance() {
        // The getInstance loop stays correct without locking. Each pass reads the reference, and
        // if it is empty it builds a candidate and tries compareAndSet. A thread that loses the
        // race drops its candidate and loops again, then returns the winner's instance.
        while (true) {
            GameKeyMatcher current = INSTANCE.get();
            if (current != null) {
                return current;
            }
            current = new GameKeyMatcher();
            if (INSTANCE.compareAndSet(null, current)) {
                return current;
            }
        }
    }

    public String getPathValue(String gameKey){

        // 未匹配到的key返回"default"
        return map.getOrDefault(gameKey,"default");
    }
}
