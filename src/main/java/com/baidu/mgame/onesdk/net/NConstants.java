/*
 * Holds every server request address as a static string made by appending a fixed path to one
 * host. The static block fills them from Config.hostUrl when the class first loads, and
 * refreshHost rebuilds all of them. Changing Config.hostUrl alone has no effect once the class has
 * loaded.
 */
package com.baidu.mgame.onesdk.net;

import com.baidu.mgame.onesdk.Config;

/**
 * OneSDK服务器接口地址，均由 refreshHost 根据服务器地址生成
 */
public class NConstants {
    public static String SERVER_HOST;
    public static String sessionVerification_Url;
    public static String syncOrder_Url;
    public static String queryOrderDetail_Url;
    public static String deliveryNotify_Url;
    public static String saveHistory_Url;
    public static String dataStatistics_Url;
    public static String gameActionStatistics_Url;
    public static String getShowH5BeforeLogin_Url;
    public static String getShowH5AfterLogin_Url;
    public static String getShowH5ForCP_Url;
    public static String CRASH_URL;
    // 防沉迷
    public static String GET_VERIFIEDISOPEN;
    public static String GET_CERTIFICATIONINFO;
    public static String GET_ONLINE_TIME;
    public static String ONLINE_TIME;
    public static String getCertificationState_Url;
    public static String getIdentityInfo_Url;
    public static String getGameState_Url;
    public static String reportGameDuration_Url;
    public static String certificationWebH5Url;

    static {
        // Runs once, when the class first loads; later Config changes need refreshHost.
        refreshHost(Config.hostUrl);
    }

    /**
     * host must end with a slash, because paths are appended without one; for example, host "h/"
     * gives "h/order/sync".
     */
    public static void refreshHost(String host) {
        SERVER_HOST = host;
        sessionVerification_Url = host + "user/sessionVerification";
        syncOrder_Url = host + "order/sync";
        queryOrderDetail_Url = host + "order/detail";
        deliveryNotify_Url = host + "order/delivery";
        saveHistory_Url = host + "history/save";
        dataStatistics_Url = host + "statistics/point";
        gameActionStatistics_Url = host + "statistics/gameAction";
        getShowH5BeforeLogin_Url = host + "h5/beforeLogin";
        getShowH5AfterLogin_Url = host + "h5/afterLogin";
        getShowH5ForCP_Url = host + "h5/cp";
        CRASH_URL = host + "crash/upload";
        GET_VERIFIEDISOPEN = host + "verify/isOpen";
        GET_CERTIFICATIONINFO = host + "verify/certificationInfo";
        GET_ONLINE_TIME = host + "verify/getOnlineTime";
        ONLINE_TIME = host + "verify/onlineTime";
        getCertificationState_Url = host + "verify/state";
        getIdentityInfo_Url = host + "verify/identity";
        getGameState_Url = host + "verify/gameState";
        reportGameDuration_Url = host + "verify/reportDuration";
        certificationWebH5Url = host + "h5/certification";
    }
}
