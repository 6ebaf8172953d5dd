// Stand-in for the UC game SDK's entry point: not the SDK, only what this plug-in calls, plus switches for tests.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final int PAY_UNPAID = 0;
    private static final int PAY_SUCCEEDS = 1;
    private static final int PAY_FAILS = 2;

    private static UCGameSdk instance;

    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean initialised;
    private int nextPay = PAY_UNPAID;
    private String nextPayMessage;
    private boolean nextExitCancelled;

    public static synchronized UCGameSdk defaultSdk() {
        if (instance == null) {
            instance = new UCGameSdk();
        }
        return instance;
    }

    public synchronized void registerSDKEventReceiver(SDKEventReceiver receiver) {
        Log.i(TAG, "registerSDKEventReceiver(" + receiver + ")");
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public synchronized void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        Log.i(TAG, "unregisterSDKEventReceiver(" + receiver + ")");
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        Log.i(TAG, "initSdk(" + activity + ", " + params + ")");
        if (activity == null) {
            throw new AliLackActivityException("initSdk: activity is null");
        }
        initialised = true;
        post(1);
    }

    /**
     * No login screen appears in this stub, unlike the real SDK, which waits for the player; once
     * initSdk has run, it at once posts a random "sid-" session id to the receivers.
     */
    public void login(Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        Log.i(TAG, "login(" + activity + ", " + params + ")");
        check("login", activity);
        post(4, "sid-" + UUID.randomUUID());
    }

    /**
     * No payment screen appears in this stub, unlike the real SDK; the outcome comes only from the
     * test switches, one call uses it up, and with none set it posts event 8 with no arguments.
     */
    public void pay(Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        Log.i(TAG, "pay(" + activity + ", " + params + ")");
        check("pay", activity);
        int outcome = nextPay;
        String message = nextPayMessage;
        nextPay = PAY_UNPAID;
        nextPayMessage = null;
        if (outcome == PAY_SUCCEEDS) {
            Bundle data = new Bundle();
            data.putString("response", String.valueOf(params));
            post(7, data);
        } else if (outcome == PAY_FAILS) {
            post(8, message);
        } else {
            post(8);
        }
    }

    /**
     * No exit dialog appears in this stub, unlike the real SDK; it answers at once, cancelled only
     * after exitNextCancelled.
     */
    public void exit(Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        Log.i(TAG, "exit(" + activity + ", " + params + ")");
        check("exit", activity);
        boolean cancelled = nextExitCancelled;
        nextExitCancelled = false;
        post(cancelled ? 16 : 15);
    }

    public void logout(Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        Log.i(TAG, "logout(" + activity + ", " + params + ")");
        check("logout", activity);
        post(13);
    }

    /** Test switch: the next pay reports success (event 7) instead of unpaid. */
    public void payNextSucceeds() {
        Log.i(TAG, "payNextSucceeds()");
        nextPay = PAY_SUCCEEDS;
        nextPayMessage = null;
    }

    /** Test switch: the next pay reports failure (event 8) with this message. */
    public void payNextFails(String message) {
        Log.i(TAG, "payNextFails(" + message + ")");
        nextPay = PAY_FAILS;
        nextPayMessage = message;
    }

    /** Test switch: the next exit reports that the player cancelled (event 16). */
    public void exitNextCancelled() {
        Log.i(TAG, "exitNextCancelled()");
        nextExitCancelled = true;
    }

    /** Delivers an event later on the main looper to every registered receiver's matching methods. */
    public void post(final int event, Object... args) {
        final Object[] values = args == null ? new Object[0] : args;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(event, values);
            }
        });
    }

    private void deliver(int event, Object[] args) {
        List<SDKEventReceiver> copy;
        synchronized (this) {
            copy = new ArrayList<>(receivers);
        }
        for (SDKEventReceiver receiver : copy) {
            for (Class<?> c = receiver.getClass(); SDKEventReceiver.class.isAssignableFrom(c);
                    c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event
                            || method.getParameterTypes().length != args.length) {
                        continue;
                    }
                    method.setAccessible(true);
                    try {
                        method.invoke(receiver, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private void check(String call, Activity activity)
            throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException(call + ": activity is null");
        }
        if (!initialised) {
            throw new AliNotInitException(call + ": initSdk has not been called");
        }
    }
}
