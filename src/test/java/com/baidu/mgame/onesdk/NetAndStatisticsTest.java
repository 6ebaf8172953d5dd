/*
 * Checks that the SDK's requests reach the local OneSdkServer and that the server's answers drive
 * what the game sees: statistics events across login and payment, H5 popups and their daily
 * limits, the enterprise WeChat deep link, and crash upload over a failing connection. The last
 * two tests exercise PopUpUtil and UtilTool directly, without starting the game. Tests that change
 * a server popup or the SDK host put them back in finally, because the server and the host setting
 * outlive a single test.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.baidu.mgame.onesdk.crash.FileStorage;
import com.baidu.mgame.onesdk.crash.UploadCrashManager;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.net.NetUtil;
import com.baidu.mgame.onesdk.netresponse.BaseResult;
import com.baidu.mgame.onesdk.utils.PopUpUtil;
import com.baidu.mgame.onesdk.utils.UtilTool;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Statistics, H5 popups, the WeChat link and the crash upload, against the OneSDK server stand-in. */
public class NetAndStatisticsTest extends GameTestBase {
    /**
     * Body the server returns for an h5 path; its frequency 1 allows one showing a day.
     */
    private static final String POPUP = "{\"id\":7,\"frequency\":1,\"url\":\"http://localhost:8090/h5/page\"}";

    @Test
    public void lifeEventsReachTheServer() throws Exception {
        startGame(true);
        // deviceActive and loginbeg are sent during startup, before any login.
        awaitServer("statistics/point", "event=deviceActive");
        awaitServer("statistics/point", "event=loginbeg");
        String uid = login();
        awaitServer("event=LoginTrigger");
        awaitServer("event=loginend", "userId=" + uid);

        call("pay", order("C1"));
        awaitServer("event=PayTrigger");
        // The 600 fen become "6.00", and cpOrderNo carries the number the server gave in its
        // order/sync answer, which starts with "OS".
        awaitServer("event=PaySyncOrder", "\"money\":\"6.00\"", "\"cpOrderNo\":\"OS");
        // With no pay switch set, the UC SDK posts event 8, and the test expects that to be
        // reported as PayCancel.
        awaitServer("event=PayCancel");
    }

    @Test
    public void afterLoginPopupShowsUpToItsDailyFrequency() throws Exception {
        server().setPopup("h5/afterLogin", POPUP);
        try {
            startGame(true);
            awaitServer("h5/beforeLogin");
            OneSDK.getInstance().openLogin();
            assertEquals("http://localhost:8090/h5/page", await(GameTestBase::latestWebUrl));
            ShadowDialog.getLatestDialog().dismiss();

            OneSDK.getInstance().openLogin();
            // Waits until the server has been asked twice, then leaves 300 ms for any dialog to
            // appear. The one allowed showing was used up by the first login, so none opens.
            await(() -> serverCount("h5/afterLogin") == 2);
            Thread.sleep(300);
            assertNull(latestWebUrl());
        } finally {
            server().setPopup("h5/afterLogin", null);
        }
    }

    @Test
    public void gamePageOpensOrReports110() throws Exception {
        startGame(true);
        server().setPopup("h5/cp", POPUP);
        try {
            OneSDKAbstract.manager.loadingH5web("u1");
            assertEquals("http://localhost:8090/h5/page", await(GameTestBase::latestWebUrl));
        } finally {
            server().setPopup("h5/cp", null);
        }
        // With the h5/cp body cleared the server answers with an empty body, and the SDK reports
        // callback code 110 instead of opening a page.
        OneSDKAbstract.manager.loadingH5web("u1");
        awaitCode(110);
    }

    @Test
    public void enterpriseWeChatLinkCarriesThePathAndToastsWithoutWeChat() throws Exception {
        startGame(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the package makes WeChat count as installed, so the deep-link intent is
        // started.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        OneSDKAbstract.manager.openEnterpriseWeChat("u1");
        Intent link = shadowOf(activity).getNextStartedActivity();
        // The query is URL-encoded: %3D is "=" and %26 is "&", giving appkey=...&uid=u1.
        assertTrue(link.getDataString(), link.getDataString().startsWith(
                "weixin://dl/business/?appid=YOUR_WECHAT_APP_ID&env_version=release&path=default&query=appkey%3DYOUR_APP_KEY%26uid%3Du1"));

        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        OneSDKAbstract.manager.openEnterpriseWeChat("u1");
        // Once WeChat is removed, no link is started and a toast asks the user to install WeChat.
        assertEquals("请安装微信以打开此链接!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCrashUploadKeepsTheCacheAndAFailedConnectionIs1001() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FileStorage.getInstance(app).saveCrash2Cache("{\"n\":1}");
        // Nothing listens on port 1 of localhost, so every request fails to connect.
        NConstants.refreshHost("http://localhost:1/");
        try {
            UploadCrashManager.getInstance(app).uploadLogFile();
            // A one-element array lets the anonymous listener write a result the test can read. 0
            // means no error has arrived yet.
            int[] code = new int[1];
            NetUtil.getInstance().requestSimpleDataFromServer(NConstants.CRASH_URL, new HashMap<>(), new NetUtil.IRequestListener() {
                @Override
                public void onRequestSuccess(BaseResult baseResult) {
                }

                @Override
                public void onRequestError(int pollTimes, int errorCode, String msg) {
                    code[0] = errorCode;
                }
            });
            assertEquals(1001, (int) await(() -> code[0] == 0 ? null : code[0]));
            // The failed upload leaves the cached crash in place.
            assertNotNull(FileStorage.getInstance(app).getUploadLogFile());
        } finally {
            NConstants.refreshHost(Config.hostUrl);
        }
    }

    @Test
    public void popupFrequencyCountsPerTypeIdAndDay() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        String before = PopUpUtil.H5BEFOREPOPUP_TYPE;
        // Records one showing of id 1 today with frequency 2. The first check passes with one of
        // two used; the second showing uses up the limit.
        PopUpUtil.pushH5BeforePopup(app, 1, now, 2);
        assertTrue(PopUpUtil.checkShowPopup(app, before, 1, 2));
        PopUpUtil.pushH5BeforePopup(app, 1, now, 2);
        assertFalse(PopUpUtil.checkShowPopup(app, before, 1, 2));
        // Counts are kept per id and per popup type, so id 2 and the after-login type are still
        // free.
        assertTrue(PopUpUtil.checkShowPopup(app, before, 2, 2));
        assertTrue(PopUpUtil.checkShowPopup(app, PopUpUtil.H5AFTERPOPUP_TYPE, 1, 2));
        PopUpUtil.pushH5BeforePopup(app, 3, now - 2 * 24 * 3600 * 1000L, 1);
        // A showing two days ago does not count toward today.
        assertTrue(PopUpUtil.checkShowPopup(app, before, 3, 1));
        // Frequency 0 refuses even an id that was never shown.
        assertFalse(PopUpUtil.checkShowPopup(app, before, 4, 0));
    }

    @Test
    public void moneyGoesFromFenToYuan() {
        // Divides by 100 with two decimals, so "1" gives "0.01".
        assertEquals("6.00", UtilTool.fromFenToYuan("600"));
        assertEquals("0.01", UtilTool.fromFenToYuan("1"));
        assertEquals("123.45", UtilTool.fromFenToYuan("12345"));
    }
}
