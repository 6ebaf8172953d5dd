/*
 * Drives MainActivity's bridge methods the way the game does. The channel SDK's answers are
 * scripted through its post, payNextSucceeds and exitNextCancelled calls. The tests cover init,
 * refused permissions and the settings round trip, login, pay and order checks, event reporting,
 * the back key, queries and lifecycle forwarding, and analytics logging. Results are read from
 * game-side messages, callback codes, test-server requests and log output.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import cn.uc.gamesdk.UCGameSdk;

import com.alibaba.fastjson.JSON;

import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's bridge, from MainActivity as Unity drives it. */
public class GameBridgeTest extends GameTestBase {

    @Test
    public void initReportsSuccessToUnity() throws Exception {
        startGame(true);
        // Init success reaches the game side as the string "true", and isInitSuccess agrees.
        assertEquals("true", awaitUnity("SDKInit"));
        assertTrue((Boolean) call("isInitSuccess"));
    }

    @Test
    public void refusedPermissionOpensSettingsAndTheReturnFinishesInit() throws Exception {
        startGame(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        int denied = PackageManager.PERMISSION_DENIED;
        // All three permissions are refused, and the server receives a permission event with
        // errorCode=1 that names READ_PHONE_STATE.
        activity.onRequestPermissionsResult(10000, asked, new int[]{denied, denied, denied});
        awaitServer("event=devicePermission", "errorCode=1", Manifest.permission.READ_PHONE_STATE);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("● 获取手机号码、IMEI、IMSI权限"));
        // The permission request itself is the first recorded for-result start, so it is consumed
        // here to leave the settings intent next.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request itself
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Returning from settings with request code 16061 while the permission is still missing
        // shows a new dialog and does not report init.
        call("onActivityResult", 16061, 0, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertFalse(unityGot("SDKInit"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The same return after the grant completes init.
        call("onActivityResult", 16061, 0, null);
        assertEquals("true", awaitUnity("SDKInit"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        startGame(false); // a later start checks again and asks for what is missing
        // The later start asks only for the one permission that is missing.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void loginGivesTheServersUidAndChannelFailureGives12() throws Exception {
        startGame(true);
        OneSDK.getInstance().openLogin();
        // Login success gives code 11 with a uid, and a channel post with 5 gives code 12 carrying
        // its message.
        assertTrue(awaitCode(11).contains("uid"));
        UCGameSdk.defaultSdk().post(5, "denied");
        assertTrue(awaitCode(12).contains("denied"));
    }

    @Test
    public void payIsUnpaidUnlessTheChannelPaysAndRefusedOrdersFail() throws Exception {
        startGame(true);
        call("pay", order("A1"));
        // Without payNextSucceeds, pay answers code 42.
        assertTrue(awaitUnity("PayCallback").contains("\"code\":42"));

        String paid = paidOrder("A2");
        assertTrue(paid, paid.startsWith("OS"));

        call("pay", order(""));
        // Index 2 is the third PayCallback message: after A1 and A2, an empty order number gives
        // code 33.
        assertTrue(awaitUnity("PayCallback", 2).contains("\"code\":33"));
    }

    /** Pays through the channel and returns the OneSDK trade number from the code-31 answer. */
    private String paidOrder(String orderNo) throws Exception {
        // The number of earlier PayCallback messages is the index of the one this pay produces.
        int earlier = (int) countUnity("PayCallback");
        UCGameSdk.defaultSdk().payNextSucceeds();
        call("pay", order(orderNo));
        String answer = JSON.parseObject(awaitUnity("PayCallback", earlier)).getString("msg");
        assertEquals(orderNo, JSON.parseObject(answer).getString("gameTradeNo"));
        return JSON.parseObject(answer).getString("oneSDKTradeNo");
    }

    @Test
    public void checkPayAndDeliveryFollowTheOrder() throws Exception {
        startGame(true);
        String trade = paidOrder("B1");
        call("checkPay", trade);
        // The order reads as created before delivery and as delivered once callDeliveryNotify has
        // reached the server; an unknown trade number gives code 45.
        assertTrue(awaitUnity("ReturnOrderNo").contains("created"));

        call("callDeliveryNotify", trade);
        awaitServer("order/delivery", trade);
        call("checkPay", trade);
        assertTrue(awaitUnity("ReturnOrderNo", 1).contains("delivered"));

        call("checkPay", "OS-unknown");
        awaitCode(45);
    }

    @Test
    public void kvEventReachesTheServerWithTheFiveIds() throws Exception {
        // ANDROID_ID is set before the start, so it fills both androidid and deviceid, since
        // getDeviceId uses it whenever it is non-empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        startGame(true);
        call("sendKVEvent", "{\"action\":\"enterLevel\"}");
        String line = awaitServer("statistics/gameAction", "action=enterLevel");
        // The pattern needs channel=uc as a whole field, preceded by "{" or a space and followed
        // by "," or "}", so fchannel=uc_single alone cannot satisfy it.
        assertTrue(line, line.matches(".*[{ ]channel=uc[,}].*") && line.contains("fchannel=uc_single"));
        // An empty oaid ends in "," or "}" depending on where it falls in the map.
        assertTrue(line, line.contains("oaid=,") || line.contains("oaid=}"));
        assertTrue(line, line.contains("androidid=a1b2") && line.contains("deviceid=a1b2"));
    }

    @Test
    public void backKeyExitsOrStaysAndAccountSwitchLogsOut() throws Exception {
        startGame(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        UCGameSdk.defaultSdk().exitNextCancelled();
        // With exit cancelled by the channel, the back key gives code 108.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        awaitCode(108);

        UCGameSdk.defaultSdk().post(23, "switch");
        // A channel post with 23 gives code 21.
        awaitCode(21);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second back key exits with status 0 when the looper runs, finishes the activity and
        // never sends code 91.
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));
        assertTrue(activity.isFinishing());
        assertFalse(unityGot("\"code\":91"));
    }

    @Test
    public void queriesAndLifecycleReachUnity() throws Exception {
        startGame(true);
        assertEquals("uc", call("getSdkChannel"));
        assertTrue((Boolean) call("isSupportFunction", "exitSDK"));
        // getDeviceId is not a supported function, and calling it returns null.
        assertFalse((Boolean) call("isSupportFunction", "getDeviceId"));
        assertNull(OneSDK.getInstance().callStringFunction("getDeviceId"));

        controller.pause().stop().restart().start().resume();
        // Each lifecycle step is forwarded to the game side with the same "from android" text.
        assertEquals("from android", awaitUnity("onPause"));
        assertEquals("from android", awaitUnity("onRestart"));
        assertEquals("from android", awaitUnity("onResume"));
    }

    @Test
    public void gameEventsReachTheAnalyticsSdk() throws Exception {
        startGame(true);
        call("OnEventRegister", "acc1");
        call("OnEventTutorial", "3");
        Properties purchase = new Properties();
        purchase.setProperty("Type", "gems");
        purchase.setProperty("Amount", "2");
        purchase.setProperty("Money", "600");
        call("OnEventPurchase", purchase);
        Properties role = new Properties();
        role.setProperty("Type", "onEventCreateGameRole");
        role.setProperty("Name", "hero");
        call("OnEventPredefine", role);
        call("OnEventCustom", "shopOpened", role);
        controller.pause();

        // The analytics calls are read back from the log lines under the "AppLog" tag.
        String events = ShadowLog.getLogsForTag("AppLog").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(events, events.contains("init(") && events.contains("onPause("));
        // Register sends method=acc1, and tutorial becomes quest with quest_id=3.
        assertTrue(events, events.matches("(?s).*onEventV3\\(register, \\{.*method=acc1.*"));
        assertTrue(events, events.matches("(?s).*onEventV3\\(quest, \\{.*quest_id=3.*"));
        // The purchase amount is taken from the Money property, 600.
        assertTrue(events, events.matches("(?s).*onEventV3\\(purchase, \\{.*amount=600.*"));
        // The predefined role event becomes create_gamerole with role_id as its only field.
        assertTrue(events, events.matches("(?s).*onEventV3\\(create_gamerole, \\{role_id=hero\\}.*"));
        // A custom event keeps the caller's property keys, such as Name, unchanged.
        assertTrue(events, events.matches("(?s).*onEventV3\\(shopOpened, \\{.*Name=hero.*"));
    }
}
