// Stand-in for the UC payment SDK's core class: not the SDK, only what this plug-in calls.
package cn.uc.paysdk;

import android.app.Application;
import android.util.Log;

public class SDKCore {
    public static void registerEnvironment(Application app) {
        Log.i("UCGameSdk", "registerEnvironment(" + app + ")");
    }
}
