/*
 * Robolectric tests of the anti-addiction flow, driven by GameTestBase helpers. The helpers start
 * the game, call bridge methods, and wait for messages to the game side and requests seen by the
 * test server. Time moves by idling the main looper in 180-second steps, so heartbeats and play
 * limits are reached without real waiting. The assertions check what the server recorded, the URL
 * of the page last opened, the stored age class and whether timing is running.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mgame.onesdk.certification.PromptCertDialog;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.utils.JsBridge;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Anti-addiction: real-name checks, play timing, heartbeats, pay limits and the page's bridge. */
public class AntiAddictionTest extends GameTestBase {

    private static void cycle() {
        // One cycle moves the main looper clock 180 seconds ahead and runs every task due in that
        // span; the heartbeat tests count progress in these steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
    }

    private static JSONObject addictionInfo(int index) throws InterruptedException {
        // The game-side message is JSON whose "msg" field holds another JSON string, so it is
        // parsed twice. The index picks which onGetAddictionInfo message to read, with 0 for the
        // first.
        return JSON.parseObject(JSON.parseObject(awaitUnity("onGetAddictionInfo", index)).getString("msg"));
    }

    @Test
    public void addictionInfoAsksAnUnverifiedPlayerToVerify() throws Exception {
        startGame(true);
        call("getAddictionInfo");
        JSONObject info = addictionInfo(0);
        // A player with no verification gets both the countdown and the forced flag.
        assertTrue(info.getBooleanValue("isShowCountdown"));
        assertTrue(info.getBooleanValue("isForce"));
    }

    @Test
    public void certificationPageMinorAnswerTimesPlayUntilTheTimeLimitPage() throws Exception {
        startGame(true);
        String uid = login();
        call("getAddictionInfo");
        addictionInfo(0);
        call("showAddictionDialog");
        String page = latestWebUrl();
        // The prefix check pins the parameter order and the empty age and limitcase values that
        // showVerWebViewDialog produces, and allows for anything appended after identity.
        assertTrue(page, page.startsWith(NConstants.certificationWebH5Url + "?isForce=1&appKey=YOUR_APP_KEY&uid=" + uid
                + "&channel=uc_single&subChannel=uc&sdkVer=1.0.0&type=authenticate&age=&limitcase=&identity=1"));

        // The page answers age 15, which the next test's table maps to age class 3.
        JsBridge.getInstance(activity).isMinor("15");
        assertTrue(awaitUnity("onAddictionDialogCallback").contains("status"));
        // Answering through the bridge closes the page dialog.
        assertNull(latestWebUrl());
        assertEquals(3, addiction().getSPHasAdult());
        awaitServer("verify/gameState", uid);
        await(GameTestBase::timing);

        // Eighteen cycles (3240 seconds of looper time) open no page. The nineteenth, at 3420
        // seconds, opens the time-limit page and stops timing.
        for (int heart = 1; heart < 19; heart++) {
            cycle();
        }
        assertNull(latestWebUrl());
        cycle();
        assertTrue(latestWebUrl().contains("type=timelimit"));
        assertFalse(timing());
    }

    @Test
    public void pageAgeAnswerSetsTheAgeClassAndAnAdultIsLeftAlone() throws Exception {
        startGame(true);
        JsBridge bridge = JsBridge.getInstance(activity);
        // Each pair is the age the page reports and the class expected: 17 and 16 give 2, 15 and 8
        // give 3, and 7 and 0 give 4. Later, 20 gives 1.
        int[][] ageClasses = {{17, 2}, {16, 2}, {15, 3}, {8, 3}, {7, 4}, {0, 4}};
        for (int[] ageClass : ageClasses) {
            bridge.isMinor(String.valueOf(ageClass[0]));
            assertEquals(ageClass[0], addiction().getSPAge());
            assertEquals(ageClass[1], addiction().getSPHasAdult());
        }

        call("getAddictionInfo");
        addictionInfo(0);
        bridge.isMinor("20");
        assertEquals(1, addiction().getSPHasAdult());
        // The sleep and the idle give any background request time to arrive, so a zero count means
        // no game-state request was sent, not that one was still on its way.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, serverCount("verify/gameState"));
        assertFalse(timing());
    }

    @Test
    public void knownMinorIsTimedFromTheGameStateAndKnownAdultIsNot() throws Exception {
        startGame(true);
        // A uid made from nanoTime keeps state stored by earlier runs from matching this player.
        addiction().setSPUid("adult-" + System.nanoTime());
        addiction().getCertificationInfo("19900101");
        awaitServer("verify/certificationInfo", "19900101");
        call("getAddictionInfo");
        assertFalse(addictionInfo(0).getBooleanValue("isShowCountdown"));
        // The first birth date leaves class 1 with no countdown.
        assertEquals(1, addiction().getSPHasAdult());

        String minor = "minor-" + System.nanoTime();
        addiction().setSPUid(minor);
        addiction().getCertificationInfo("20150101");
        // The second birth date leads to an online-time request, then a game-state report and
        // running timing.
        awaitServer("verify/getOnlineTime", minor);
        call("getAddictionInfo");
        assertFalse(addictionInfo(1).getBooleanValue("isShowCountdown"));
        awaitServer("verify/gameState", minor);
        await(GameTestBase::timing);
        // Matching "{uid=adult" checks that no game-state request was ever sent for the adult uid.
        assertEquals(0, serverCount("verify/gameState {uid=adult"));
    }

    @Test
    public void netHeartbeatReportsOnlineTimeUntilTheTimeLimitPage() throws Exception {
        startGame(true);
        login();
        // This birth date gives class 2, and timing starts.
        addiction().getVerifiedIsOpen("20100101");
        await(GameTestBase::timing);
        assertEquals(2, addiction().getSPHasAdult());
        for (int heart = 1; heart <= 19; heart++) {
            cycle();
            int reported = heart;
            // The lambda needs an effectively final copy of the loop counter. After cycle n the
            // server must hold exactly n onlineTime reports, one per cycle, before the time-limit
            // page appears after the nineteenth.
            await(() -> serverCount("verify/onlineTime") == reported);
        }
        assertTrue(await(GameTestBase::latestWebUrl).contains("type=timelimit"));
    }

    @Test
    public void oldHeartbeatReportsZeroThenACycle() throws Exception {
        startGame(true);
        login();
        addiction().startHeart();
        cycle();
        // The first report carries a duration of 0 and the second carries one cycle's 180 seconds.
        awaitServer("verify/reportDuration", "duration=0");
        cycle();
        awaitServer("verify/reportDuration", "duration=180");
    }

    @Test
    public void nineOClockTickReportsOnceAndNotAfterTheActivityIsDestroyed() throws Exception {
        startGame(true);
        login();
        TimeZone zone = TimeZone.getDefault();
        try {
            long utcMinute = System.currentTimeMillis() / 60000 % 1440;
            // The offset puts local time at 21:00. For example, if utcMinute is 600, the offset is
            // 660 minutes and 10:00 UTC reads as 21:00. If utcMinute is 1400, the offset is -140
            // minutes with the same result.
            TimeZone.setDefault(new SimpleTimeZone((int) ((21 * 60 - utcMinute) * 60000), "nine"));
            addiction().registerTimeBc(1);
            // The first registration and its two ticks must produce exactly one onlineTime report.
            tickTwice();
            awaitServer("verify/onlineTime");
            addiction().registerTimeBc(1);
            controller.pause().stop().destroy();
            // After the activity is destroyed, the second registration's ticks must add nothing,
            // so the final count stays at 1.
            tickTwice();
        } finally {
            // Restored in finally so later tests run in the host's real time zone.
            TimeZone.setDefault(zone);
        }
        Thread.sleep(200);
        assertEquals(1, serverCount("verify/onlineTime"));
    }

    private static void tickTwice() {
        for (int tick = 0; tick < 2; tick++) {
            // The system normally sends this broadcast each minute. Here it is sent by hand, and
            // the looper is idled after each one so that receivers run before the next.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void serverPayLimitCodesPickTheirDialogs() throws Exception {
        startGame(true);
        OneSDK sdk = OneSDK.getInstance();
        sdk.payOneSDKError(1057, "single");
        // Code 1057 opens the pay-limit page with age -1 and the message as limitcase, and also
        // sends callback 33 carrying "1057&single".
        assertTrue(latestWebUrl().contains("type=paylimit&age=-1&limitcase=single"));
        assertTrue(awaitCode(33).contains("1057&single"));

        sdk.payOneSDKError(1059, "unverified");
        // Code 1059 shows the local certification prompt, and its confirm button closes it.
        Dialog local = ShadowDialog.getLatestDialog();
        assertTrue(local instanceof PromptCertDialog);
        local.findViewById(com.baidu.mgame.onesdklib.R.id.tv_confirm).performClick();
        assertFalse(local.isShowing());

        sdk.payOneSDKError(1055, "closed");
        // Code 1055 goes through showOneSDKErrorDialog. Confirming reports 1055 to the listener,
        // and "1055&closed" never reaches the game side.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("closed", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitCode(1055).contains("closed"));
        assertFalse(unityGot("1055&closed"));

        sdk.payOneSDKError(1060, "other");
        // Any other code, such as 1060, is passed straight to the game side.
        assertTrue(unityGot("1060&other"));
    }

    @Test
    public void offlineStartTimesLocallyOrStopsAnUnverifiedPlayer() throws Exception {
        startGame(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SDK sees itself as offline, and the host is pointed at
        // localhost port 1, away from the test server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NConstants.refreshHost("http://localhost:1/");
        try {
            call("getAddictionInfo");
            assertFalse(addictionInfo(0).getBooleanValue("isShowCountdown"));
            // Offline and unverified, the player gets no countdown and is timed locally.
            assertTrue(timing());

            addiction().setNorealNameInGameState(1);
            call("getAddictionInfo");
            assertTrue(await(GameTestBase::latestWebUrl).contains("type=timelimit"));
            // After setNorealNameInGameState(1), the second request opens the time-limit page
            // instead of sending a second onGetAddictionInfo message.
            assertEquals(1, countUnity("onGetAddictionInfo"));
        } finally {
            // The host is restored in finally so later tests reach the test server again.
            NConstants.refreshHost(Config.hostUrl);
        }
    }

    @Test
    public void pageBridgeOpensLinksClosesItsDialogAndStopsTheGame() throws Exception {
        startGame(true);
        JsBridge bridge = JsBridge.getInstance(activity);
        // A type-2 link is opened as a browsable VIEW intent for the given URL.
        bridge.openUrl("{\"type\":2,\"url\":\"https://example.com/help\"}");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/help", link.getDataString());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        call("showAddictionDialog");
        assertTrue(latestWebUrl() != null);
        bridge.closeOneSDKDialog();
        assertNull(latestWebUrl());

        addiction().startHeart();
        assertTrue(timing());
        // stopOneSDKGame exits with status 0, which exitStatusOf captures, and timing has stopped
        // afterwards.
        assertEquals(Integer.valueOf(0), exitStatusOf(bridge::stopOneSDKGame));
        assertFalse(timing());
    }
}
