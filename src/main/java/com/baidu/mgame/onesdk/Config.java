/*
 * Static, mutable settings for one channel build. Other classes read them at call time, and
 * NConstants builds its request addresses from hostUrl when it first loads.
 */
package com.baidu.mgame.onesdk;

/**
 * 渠道包的静态配置
 */
public class Config {
    public static String gameId = "1234567";
    // "0" 横版，其他为竖版
    public static String orientation = "0";
    public static String umengAppKey = "YOUR_UMENG_APP_KEY";
    // 子渠道
    public static String channelName = "uc";
    public static boolean debugMode = false;
    public static String sdkVersion = "1.0.0";
    public static String sdkChannel = "uc_single";
    // OneSDK服务器地址，需在Application启动前设置
    public static String hostUrl = "http://localhost:8090/";
}
