package com.bridetra.sopplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.baidu.mgame.onesdk.Config;
import com.baidu.mgame.onesdk.OneSDK;
import com.baidu.mgame.onesdk.server.OneSdkServer;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity host's part once, against the OneSDK server stand-in, and prints what reaches
 * Unity. It asserts nothing, so the default test run leaves it out (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private int printed;

    @Test
    public void run() throws Exception {
        OneSdkServer server = OneSdkServer.start(Config.hostUrl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Unity calls the activity's private methods by reflection and OneSDK's public ones directly.
        unityCalls(activity, "InitAction", "YOUR_APP_ID", "YOUR_CHANNEL");
        OneSDK.getInstance().openLogin();
        settle();
        HashMap<String, Object> order = new HashMap<>();
        order.put("money", "600");
        order.put("productName", "60 gems");
        order.put("productId", "gems_60");
        order.put("orderNo", "CP" + System.currentTimeMillis());
        order.put("serverId", "1");
        order.put("extendInfo", "example");
        unityCalls(activity, "pay", order);
        server.stop();
    }

    private void unityCalls(MainActivity activity, String name, Object... args) throws Exception {
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(activity, args);
            }
        }
        settle();
    }

    /** Lets network answers arrive on the main looper for a moment, printing what reached Unity. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(printed, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("Unity: " + item.msg);
            printed++;
        }
    }
}
