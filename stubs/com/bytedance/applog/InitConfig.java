// Stand-in for the analytics SDK's init settings: not the SDK, only what this plug-in sets.
package com.bytedance.applog;

import android.util.Log;

public class InitConfig {
    private static final String TAG = "AppLog";

    private final String appId;
    private final String channel;
    private int uriConfig;
    private boolean enablePlay;
    private boolean imeiEnable;
    private boolean autoTrackEnabled;
    private boolean logEnable;

    public InitConfig(String appId, String channel) {
        Log.i(TAG, "new InitConfig(" + appId + ", " + channel + ")");
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        Log.i(TAG, "setUriConfig(" + uriConfig + ")");
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        Log.i(TAG, "setEnablePlay(" + enablePlay + ")");
        this.enablePlay = enablePlay;
    }

    public void setImeiEnable(boolean imeiEnable) {
        Log.i(TAG, "setImeiEnable(" + imeiEnable + ")");
        this.imeiEnable = imeiEnable;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        Log.i(TAG, "setAutoTrackEnabled(" + autoTrackEnabled + ")");
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public void setLogEnable(boolean logEnable) {
        Log.i(TAG, "setLogEnable(" + logEnable + ")");
        this.logEnable = logEnable;
    }

    @Override
    public String toString() {
        return "InitConfig{appId=" + appId + ", channel=" + channel + ", uriConfig=" + uriConfig
                + ", enablePlay=" + enablePlay + ", imeiEnable=" + imeiEnable
                + ", autoTrackEnabled=" + autoTrackEnabled + ", logEnable=" + logEnable + "}";
    }
}
