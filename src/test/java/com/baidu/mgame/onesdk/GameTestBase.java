/*
 * Gives Robolectric tests a shared harness around MainActivity and the OneSDK code it drives.
 * server() starts one local OneSdkServer and tees System.out into a buffer so the server's request
 * lines can be searched. startGame builds the activity and calls its private InitAction by
 * reflection, and the await helpers idle the main looper until a condition holds, reading what the
 * SDK logged under the "Unity" tag or what the server printed. After each test, resetProcessState
 * clears the SDK singletons, permission lists, counters and captured output by reflection, so the
 * next test starts from empty process state while the server keeps running.
 */
package com.baidu.mgame.onesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.baidu.mgame.onesdk.certification.AddictionHandler;
import com.baidu.mgame.onesdk.manager.PreventAddictionManager;
import com.baidu.mgame.onesdk.server.OneSdkServer;
import com.bridetra.sopplugins.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the Unity host does, against the OneSDK server stand-in, and resets the SDK's
 * process-wide state after each test (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Created on the first call to server() and reused by every later test in the same JVM.
     */
    private static OneSdkServer server;
    /**
     * Holds every line written to System.out after server() swapped the stream; awaitServer and
     * serverCount search it, and resetProcessState empties it.
     */
    private static final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    /**
     * Captured when the class loads, so resetProcessState can put back the default handler
     * whatever the code under test installed.
     */
    private static final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected static OneSdkServer server() throws Exception {
        if (server == null) {
            PrintStream console = System.out;
            // Only println(String) is echoed to the real console; other print calls land in
            // serverOut alone. Autoflush is on, so each line is searchable as soon as it is
            // printed.
            System.setOut(new PrintStream(serverOut, true) {
                @Override
                public void println(String line) {
                    super.println(line);
                    console.println(line);
                }
            });
            // The server binds to the port of the same Config.hostUrl the SDK sends its requests
            // to.
            server = OneSdkServer.start(Config.hostUrl);
        }
        return server;
    }

    /** Grants the permissions, builds MainActivity and calls InitAction; waits for SDKInit. */
    protected MainActivity startGame(boolean grantPermissions) throws Exception {
        // The server must be listening before the activity's first requests go out.
        server();
        if (grantPermissions) {
            // Permissions are granted before the activity is built, so the SDK sees them already
            // held when it starts.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // setup() drives the activity through create, start and resume, as a launched app would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        call("InitAction", "appId", "channelId");
        // Without permissions no SDKInit wait is made, which leaves the test to check what happens
        // instead.
        if (grantPermissions) {
            awaitUnity("SDKInit");
        }
        return activity;
    }

    /** Logs in as Unity does and returns the uid the server gave. */
    protected static String login() throws InterruptedException {
        OneSDK.getInstance().openLogin();
        // The code 11 callback's message is JSON whose "msg" field is itself a JSON string, so it
        // is parsed twice to reach "uid".
        return JSON.parseObject(JSON.parseObject(awaitCode(11)).getString("msg")).getString("uid");
    }

    /** Whether AddictionHandler has its timing runnable scheduled. */
    protected static boolean timing() {
        try {
            Runnable runnable = (Runnable) getStatic(AddictionHandler.class, "mRunnable");
            // True only when the runnable exists and is queued on the handler bound to the main
            // looper.
            return runnable != null && AddictionHandler.getInstance(Looper.getMainLooper()).hasCallbacks(runnable);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so it fails the test rather than
            // counting as not timing.
            throw new AssertionError(e);
        }
    }

    /**
     * Invokes the first declared method with this name and argument count, whatever its parameter
     * types, so private methods can be called as the Unity host does. An exception thrown inside
     * arrives wrapped in InvocationTargetException.
     */
    protected Object call(String name, Object... args) throws Exception {
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Gives a fixed order with a caller-chosen orderNo. Its money "600" is in fen and is reported
     * to the server as "6.00".
     */
    protected static HashMap<String, Object> order(String orderNo) {
        HashMap<String, Object> order = new HashMap<>();
        order.put("money", "600");
        order.put("productName", "gems");
        order.put("productId", "p1");
        order.put("orderNo", orderNo);
        order.put("serverId", "s1");
        order.put("extendInfo", "ext");
        return order;
    }

    /** Runs the action with System.exit turned into a SecurityException; returns the exit status, or null. */
    @SuppressWarnings("removal")
    protected static Integer exitStatusOf(Runnable action) {
        // checkPermission is left empty so every other check passes, and only exiting is
        // intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit:" + status);
            }
        });
        try {
            action.run();
            return null;
        } catch (SecurityException e) {
            // The message is "exit:" plus the status; substring(5) drops those five characters, so
            // "exit:0" gives 0.
            return Integer.valueOf(e.getMessage().substring(5));
        } finally {
            // Runs even when the action throws, so later code never runs under this manager.
            System.setSecurityManager(null);
        }
    }

    protected static PreventAddictionManager addiction() {
        return OneSDKAbstract.preventAddictionManager;
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static <T> T await(Supplier<T> condition) throws InterruptedException {
        // Runs up to 500 rounds, sleeping 10 ms between them, which gives at least about five
        // seconds. Each round first idles the main looper, so callbacks posted from network
        // threads run before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Both null and Boolean.FALSE mean "not yet", so one helper serves yes/no conditions
            // and lookups that return a value.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        // Unreachable, because fail throws; it is there only to satisfy the compiler.
        return null;
    }

    /** The message of the next call to the Unity method after the given count of earlier ones. */
    protected static String awaitUnity(String method, int skip) throws InterruptedException {
        return await(() -> {
            ArrayList<String> found = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                // Each round rescans the whole Unity log, so skip counts earlier calls from the
                // start of the test. With skip 1, the second matching call is returned.
                if (item.msg.startsWith("Global." + method + "(")) {
                    // Skips "Global." (7 characters) plus "(" and drops the closing ")". For
                    // example, "Global.SDKInit(ok)" with method "SDKInit" (length 7) starts at 15
                    // and gives "ok".
                    found.add(item.msg.substring(method.length() + 8, item.msg.length() - 1));
                }
            }
            return found.size() > skip ? found.get(skip) : null;
        });
    }

    protected static String awaitUnity(String method) throws InterruptedException {
        return awaitUnity(method, 0);
    }

    /** Waits for the OnOneSDKCallBack with this code and returns its message. */
    protected static String awaitCode(int code) throws InterruptedException {
        return await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                // (?s) lets .* cross newlines in the message. Requiring "," or "}" after the
                // number stops code 11 from also matching 110.
                if (item.msg.startsWith("Global.OnOneSDKCallBack(") && item.msg.matches("(?s).*\"code\":" + code + "[,}].*")) {
                    // "Global.OnOneSDKCallBack(" is 24 characters long. The first matching entry
                    // in the log is returned, not the newest.
                    return item.msg.substring(24, item.msg.length() - 1);
                }
            }
            return null;
        });
    }

    protected static long countUnity(String method) {
        // Does not idle the looper, so it counts only what has already been logged.
        return ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.startsWith("Global." + method + "(")).count();
    }

    protected static boolean unityGot(String text) {
        // Idles once, then matches the text anywhere in any Unity message.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The server's request lines printed so far that hold every given text. */
    protected static String awaitServer(String... texts) throws InterruptedException {
        return await(() -> {
            // Returns the first printed line containing every text, counting lines from earlier in
            // the same test. With no texts, the first line matches.
            for (String line : serverOut.toString().split("\n")) {
                boolean all = true;
                for (String text : texts) {
                    all &= line.contains(text);
                }
                if (all) {
                    return line;
                }
            }
            return null;
        });
    }

    protected static int serverCount(String text) {
        // The quoted text is split on literally, and limit -1 keeps trailing empty pieces, so
        // pieces minus one is the number of non-overlapping occurrences. For example, "a h5/x b
        // h5/x" gives 3 pieces, so the count is 2.
        return serverOut.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The URL the latest dialog's WebView loaded, or null when no web dialog is showing. */
    protected static String latestWebUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Only a WebView placed directly as the dialog's content view is found; any other layout
        // gives null.
        android.view.View view = ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver is how Field.set addresses a static field.
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @After
    @SuppressWarnings("unchecked")
    public void resetProcessState() throws Exception {
        // Lets answers still on their way land in this test rather than the next.
        Thread.sleep(100); // answers still on their way land in this test, not the next
        shadowOf(Looper.getMainLooper()).idle();
        // With each singleton nulled, the next getInstance or defaultSdk call builds a fresh
        // object.
        setStatic(OneSDK.class, "mInstance", null);
        setStatic(cn.uc.gamesdk.UCGameSdk.class, "instance", null);
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        Class<?> permissions = com.baidu.mgame.onesdk.permissions.PermissionUtils.class;
        for (String list : new String[]{"mustPerList", "normalPerList", "denyList", "allPerList"}) {
            // Fresh empty lists replace whatever a test left in them.
            setStatic(permissions, list, new ArrayList<String>());
        }
        setStatic(permissions, "mActivity", null);
        setStatic(permissions, "mListener", null);
        setStatic(com.baidu.mgame.onesdk.utils.JsBridge.class, "jsBridge", null);
        setStatic(com.baidu.mgame.onesdk.utils.JsBridge.class, "mDlg", null);
        setStatic(com.baidu.mgame.onesdk.crash.CrashManager.class, "isInit", false);
        setStatic(com.baidu.mgame.onesdk.crash.CrashHandler.class, "sInstance", null);
        setStatic(com.baidu.mgame.onesdk.crash.FileStorage.class, "sInstance", null);
        setStatic(com.baidu.mgame.onesdk.crash.UploadCrashManager.class, "sInstance", null);
        setStatic(com.baidu.mgame.onesdk.utils.SharedPreferencesHelperUtil.class, "mInstance", null);
        setStatic(PreventAddictionManager.class, "uid", "");
        setStatic(com.baidu.mgame.onesdk.application.MyLifecycleHandler.class, "started", 0);
        setStatic(com.baidu.mgame.onesdk.application.MyLifecycleHandler.class, "stopped", 0);
        Map<String, Boolean> checkPoint = (Map<String, Boolean>) getStatic(com.baidu.mgame.onesdk.utils.CheckTool.class, "checkPoint");
        // The same map object is kept and every flag goes back to false.
        checkPoint.replaceAll((name, called) -> false);
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        serverOut.reset();
        // Unschedules the addiction timing on the main looper so it cannot fire in the next test.
        AddictionHandler.getInstance(Looper.getMainLooper()).stopHandler();
    }
}
