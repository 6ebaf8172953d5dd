/*
 * Tests process start-up, crash capture, the CheckTool checkpoints and PermissionUtils. The first
 * test checks the state that the application start leaves behind, then uses the lifecycle handler
 * to track visibility. The crash test runs onCreate twice. The first run installs a CrashHandler
 * that caches a crash, logs it to external storage and passes it to the earlier handler. The
 * second run, with Wi-Fi connected, uploads the cached file and clears it.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.baidu.mgame.onesdk.application.MyLifecycleHandler;
import com.baidu.mgame.onesdk.crash.CrashHandler;
import com.baidu.mgame.onesdk.crash.FileStorage;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.utils.CheckTool;
import com.bridetra.sopplugins.MainActivity;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The application start, crash capture, CheckTool and the permission helpers. */
public class ApplicationTest extends GameTestBase {

    @Test
    public void applicationStartSetsUpTheProcess() {
        // These checks read what the application start left behind before the test body runs: the
        // server host, the environment registration log, the crash handler and multidex logging.
        assertEquals(Config.hostUrl, NConstants.SERVER_HOST);
        assertTrue(ShadowLog.getLogsForTag("UCGameSdk").stream().anyMatch(item -> item.msg.contains("registerEnvironment")));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(ShadowLog.getLogsForTag("MultiDex").isEmpty());

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // Visible after setup brings the activity to resumed, and not visible once it is paused
        // and stopped.
        assertTrue(MyLifecycleHandler.isApplicationVisible());
        game.pause().stop();
        assertFalse(MyLifecycleHandler.isApplicationVisible());
    }

    @Test
    public void crashIsCachedLoggedHandedOnAndUploadedAtTheNextStartOverWifi() throws Exception {
        // Started first so that the upload during the second start has a server to reach.
        server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Throwable[] handedOn = new Throwable[1];
        // This handler is set before onCreate runs so that the CrashHandler installed there sits
        // in front of it, and handedOn shows the crash being passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        // isInit is reset through reflection so that this onCreate sets up crash capture again.
        setStatic(com.baidu.mgame.onesdk.crash.CrashManager.class, "isInit", false);
        app.onCreate();

        // The crash happens on its own thread so that the test thread survives; join waits for the
        // handler to finish before checking.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
        assertEquals("boom", handedOn[0].getMessage());
        FileStorage storage = FileStorage.getInstance(app);
        assertTrue(storage.readFile(storage.getUploadLogFile()).contains("boom"));
        // The external log directory is written only because the storage state was set to mounted
        // above.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "onesdk/log").listFiles().length > 0);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network at the second start triggers the upload; once it succeeds the
        // cached upload file is gone.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setStatic(com.baidu.mgame.onesdk.crash.CrashManager.class, "isInit", false);
        app.onCreate();
        awaitServer("crash/upload 1");
        await(() -> storage.getUploadLogFile() == null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void checkToolNamesTheMissingHookAndReportsThePermissionResult() throws Exception {
        startGame(true);
        // Before the permission result hook is called, the state is false and the message names
        // onRequestPermissionsResult.
        assertFalse(CheckTool.checkPointState());
        assertTrue(CheckTool.getCheckPointErrorMsg().contains("onRequestPermissionsResult"));

        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // Request code 10000 is the same code GameBridgeTest answers, and a granted result is
        // reported with errorCode=0.
        activity.onRequestPermissionsResult(10000, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitServer("event=devicePermission", "errorCode=0");
        assertTrue(CheckTool.checkPointState());

        ((Map<String, Boolean>) getStatic(CheckTool.class, "checkPoint")).put("application", false);
        assertFalse(CheckTool.checkPointState());
        assertTrue(CheckTool.getCheckPointErrorMsg().contains("application"));
    }

    @Test
    public void utilsPermissionUtilsChecksAndRequestsItsThreePermissions() {
        // A fresh activity built without startGame, so none of the three permissions is granted
        // yet.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.baidu.mgame.onesdk.utils.PermissionUtils.getInstance(game);
        assertFalse(com.baidu.mgame.onesdk.utils.PermissionUtils.checkPermission());
        com.baidu.mgame.onesdk.utils.PermissionUtils.requestPermission();
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        // Granting exactly the requested permissions is enough to make checkPermission true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        assertTrue(com.baidu.mgame.onesdk.utils.PermissionUtils.checkPermission());
    }
}
