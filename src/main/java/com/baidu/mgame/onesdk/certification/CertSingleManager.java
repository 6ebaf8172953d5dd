/*
 * Tracks play time for minors on the device. startCertSingle takes the limit and starting time
 * from a CertSingleBean and starts the shared anti-addiction timer, and each onSingleGameHeart
 * call adds one cycle length. Played time is stored per channel and per calendar day, so it starts
 * over each day. Reaching the limit stops the timer and opens the time-limit web page with the
 * stored web parameters. initData and setWebDialogParams should run before startCertSingle, so the
 * storage key and the page use the right channel and app values.
 */
package com.baidu.mgame.onesdk.certification;

import android.app.Activity;

import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.utils.AddictionUtils;
import com.baidu.mgame.onesdk.utils.SharedPreferencesHelperUtil;
import com.baidu.mgame.onesdk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 未成年玩家的本地游戏计时：按周期累加游戏时长，到达总时长后弹出限制页面
 */
public class CertSingleManager {
    private final Activity mActivity;
    private String mChannel = "";
    private Map<String, String> mWebParams = new HashMap<>();
    private boolean mOpenTag;
    /**
     * Played time, in the same unit as the AddictionHandler cycle time; mTotalTime is the limit.
     */
    private int mPlayedTime;
    private int mTotalTime;

    public CertSingleManager(Activity activity) {
        mActivity = activity;
    }

    public void initData(String channel) {
        mChannel = channel;
    }

    /**
     * 网页弹窗参数：appId、channel、subchannel、sdkver
     */
    public void setWebDialogParams(Map<String, String> params) {
        mWebParams = params;
    }

    public void setDelayTime(int delayTime) {
        AddictionHandler.setDelayTime(delayTime);
    }

    public void setCycleTime(int cycleTime) {
        AddictionHandler.setCycleTime(cycleTime);
    }

    public void setOpenTag(boolean openTag) {
        mOpenTag = openTag;
    }

    public boolean getOpenTag() {
        return mOpenTag;
    }

    /**
     * 成年玩家不计时；否则从已玩时长（无网络或未实名时取当天本地记录）开始计时
     */
    public void startCertSingle(CertSingleBean bean) {
        if (bean.getAdult() == 1) {
            stopAntiAddiction();
            return;
        }
        mTotalTime = bean.getTotalTime();
        // Without network or verification, today's local count is used, so restarting the game on
        // the same day keeps the time already played.
        mPlayedTime = bean.isNotNetOrNotVer() ? getSPTime() : bean.getAlreadyTime();
        // At or over the limit, the page opens and no timer starts.
        if (mPlayedTime >= mTotalTime) {
            showStopGameDialog();
        } else {
            AddictionUtils.startAntiAddiction("start_single_game");
        }
    }

    /**
     * 每个计时周期累加时长，到达总时长时停止计时并弹窗
     */
    public void onSingleGameHeart() {
        // Example: with 50 played, a cycle of 5 and a total of 60, this saves 55 and the timer
        // goes on. The next call saves 60, stops the timer and shows the page.
        mPlayedTime += AddictionHandler.getCycleTime();
        // Saved on every call, so the total survives a restart on the same day.
        saveSPTime(mPlayedTime);
        if (mPlayedTime >= mTotalTime) {
            stopAntiAddiction();
            showStopGameDialog();
        }
    }

    public void showStopGameDialog() {
        // A key missing from the web parameters is passed as null.
        ViewUtils.showVerWebViewDialog(mActivity, NConstants.certificationWebH5Url, "",
                mWebParams.get("appId"), "",
                mWebParams.get("channel"),
                mWebParams.get("subchannel"),
                mWebParams.get("sdkver"),
                "timelimit", "", "", "");
    }

    public void stopAntiAddiction() {
        AddictionUtils.getInstance().stopAntiAddiction();
    }

    /**
     * 按渠道保存当天的游戏时长
     */
    public void saveSPTime(int time) {
        SharedPreferencesHelperUtil.getInstance(mActivity).putIntValue(getTimeKey(), time);
    }

    private int getSPTime() {
        return SharedPreferencesHelperUtil.getInstance(mActivity).getIntValue(getTimeKey(), 0);
    }

    private String getTimeKey() {
        // The key changes at local midnight: channel plus the day as yyyyMMdd. Keys from earlier
        // days stay in storage.
        return "singleTime_" + mChannel + "_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }
}
