/*
 * Runs anti-addiction control for a game SDK. It asks backend endpoints whether real-name
 * verification applies and learns the player's age category, then starts a local countdown, starts
 * networked play-time tracking, or shows a limit dialog. preventAddictionData must run first,
 * because it registers with EventBus and creates the preferences helper and the CertSingleManager
 * that later methods use. One chain is certificationStateServers, then getIdentityInfoServers,
 * then getGameState or getGameUserPlayTime, with each step started from the previous HTTP
 * callback; getVerifiedIsOpen followed by getCertificationInfo is a second chain of the same
 * shape. Age, category and unionid are cached in shared preferences under keys built from the
 * channel and the static uid, and the offline fallbacks read them back. Periodic work arrives as
 * EventBus MessageEvents and through a minute-tick broadcast receiver that acts once at 21:00.
 */
package com.baidu.mgame.onesdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mgame.onesdk.OneSDKAbstract;
import com.baidu.mgame.onesdk.OneSDKManager;
import com.baidu.mgame.onesdk.callbacks.GameAddictionListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkFunListener;
import com.baidu.mgame.onesdk.callbacks.OneSdkHttpListener;
import com.baidu.mgame.onesdk.certification.CertSingleBean;
import com.baidu.mgame.onesdk.certification.CertSingleManager;
import com.baidu.mgame.onesdk.certification.PromptCertDialog;
import com.baidu.mgame.onesdk.model.MessageEvent;
import com.baidu.mgame.onesdk.net.NConstants;
import com.baidu.mgame.onesdk.utils.AddictionUtils;
import com.baidu.mgame.onesdk.utils.HeartUtils;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.SharedPreferencesHelperUtil;
import com.baidu.mgame.onesdk.utils.UtilTool;
import com.baidu.mgame.onesdk.utils.ViewUtils;
import com.baidu.mgame.onesdklib.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and calls such as activity, data, getSdkChannel, onCallBack and onLifeCallBack are not
 * declared in this class and come from OneSDKAbstract.
 */
public class PreventAddictionManager extends OneSDKAbstract {

    /**
     * When this is non-null, isGameAddiction returns true, and results go to the game through
     * onAddictionCallBack instead of only being handled inside the SDK.
     */
    private GameAddictionListener gListener;
    private SharedPreferencesHelperUtil spInstance;

    private static final String TAG = "PreventAddictionManager";
    private static final String TAG_ADDI = TAG + "-ADDICTION";
    /**
     * Set through setToken and sent only by getCertificationInfo.
     */
    private String mToken = "";
    public String mUnionid = "";
    /**
     * Both values stay -1 until a getCertificationInfo response or setSPAge/setSPHasAdult writes
     * them; -1 is also the default returned by the preference getters.
     */
    public int mAge = -1, mHasAdult = -1;
    /**
     * Added to the getCertificationInfo request only when it is non-empty.
     */
    public String Special_json = "";
    /**
     * These stay -1 until certificationStateServers copies the server flags. gameIsForce and
     * gameAdultVer feed isAdultControlGame, and gameIsForce and gameIdentity are passed to the
     * certification web dialog.
     */
    public int gameIsForce = -1, gameAdultVer = -1, gameIdentity = -1;
    /**
     * The three prefixes below are joined with the channel and uid to form preference keys, such
     * as "hasAdult_<channel>_<uid>".
     */
    private String spAge = "age";
    private String spHasAdult = "hasAdult";
    private String spUnionid = "unionid";
    /**
     * Static, so every instance shares it. It is part of every preference key, so a change of uid
     * switches to a different set of cached values.
     */
    private static String uid = "";
    /**
     * Sentinel birthday: when getVerifiedIsOpen receives it, the server lookup is skipped and the
     * local single-game countdown starts.
     */
    public final String NO_VERIFIED = "NO_VERIFIED";

    /**
     * 未进行实名未成年玩家状态
     * 0:默认，不防沉迷；
     * 1：OneSDK防沉迷；
     * 2：CP防沉迷;
     */
    private int norealNameInGameState = 0;

    /**
     * Kept in a field so the confirm button's click handler can dismiss this same dialog.
     */
    private PromptCertDialog promptDialog;

    /**
     * Created in initGameCertificationInfo and never replaced in the code shown. It holds the open
     * tag and runs the local countdown and stop-game dialogs.
     */
    private CertSingleManager certSingleManager;

    /**
     * The values of norealNameInGameState that stop the game.
     */
    private final int onesdkStopGame = 1, cpStopGame = 2;
    /**
     * 网游-1，单机-2: the values passed to registerTimeBc. 1 selects the network report at 21:00
     * and 2 selects the single-game heartbeat.
     */
    private final int netGameState = 1, singleGameState = 2;

    /**
     * Both lists are matched against getSdkChannel by exact, case-sensitive equality through
     * Arrays.asList(...).contains.
     */
    private static final String[] SINGLE_GAME_CHANNEL = {"oppo_single"};
    private static final String[] HEART_GAME_CHANNEL = {"bridetra","banshu"};

    /**
     * Is-adult flag kept as a string, from the server's is_adult or from transformAge in
     * onJSEvent. While it is null it equals neither "1" nor "-1", so it counts as not adult and
     * passes the adult-control check.
     */
    private String adult;
    /**
     * Stored by registerTimeBc and read by the receiver at 21:00 to choose which report to send.
     */
    private int mTimeState = 0;
    /**
     * Set to true just before registerReceiver and cleared just before unregisterReceiver. It
     * keeps both calls from running twice and makes unRegisterTimeBc a no-op when nothing is
     * registered.
     */
    private boolean mReceiverTag = false;

    /**
     * Entry point that must come before any server call, because spInstance and certSingleManager
     * are created here and the later methods dereference them.
     */
    public void preventAddictionData() {
            // The check keeps repeated calls from registering this object with EventBus a second
            // time.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            spInstance = SharedPreferencesHelperUtil.getInstance(activity);
            initGameCertificationInfo();

    }




    /**
     * 初始化单机防沉迷管理及网页弹窗参数
     */
    private void initGameCertificationInfo() {
            // A fresh CertSingleManager is built on every call and seeded with the current channel
            // before the web dialog parameters are attached.
            certSingleManager = new CertSingleManager(activity);
            certSingleManager.initData(getSdkChannel());

            Map<String, String> originHttpParams = new HashMap<String, String>();
            // The app key is read from the inherited data map and cast to String, so the value
            // stored under "appKey" must be a String.
            originHttpParams.put("appId", (String) data.get("appKey"));
            originHttpParams.put("channel", getSdkChannel());
            originHttpParams.put("subchannel", getSubSdkChannel());
            originHttpParams.put("sdkver", getSdkVersion());
            certSingleManager.setWebDialogParams(originHttpParams);
            // Delay and cycle are both given the same 180 value; oldHeartReport also reports 180
            // as a duration.
            certSingleManager.setDelayTime(180);
            certSingleManager.setCycleTime(180);

    }

    public void setGameListener(GameAddictionListener listener) {
            this.gListener = listener;
    }

    /**
     * Asks the server whether verification is on and stores the answer as the open tag. If it is
     * on, it either starts the local countdown (for the NO_VERIFIED sentinel) or passes the
     * birthday on to getCertificationInfo.
     */
    public void getVerifiedIsOpen(final String birthday) {
            Map<String, String> param = new HashMap<String, String>();
            getVerifiedDataFromServer(param, NConstants.GET_VERIFIEDISOPEN, new OneSdkHttpListener() {

                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errno = jsonObj.optInt("errno");
                        if (errno == 0) {
                            /**
                             * 是否需要用户实名认证 1:是 0:否
                             */
                            int is_need_verify = jsonObj.optInt("is_need_verify");
                            // Set before the branch, so a value of 0 also clears any earlier open
                            // tag even though nothing else happens.
                            certSingleManager.setOpenTag(is_need_verify == 1);
                            if (is_need_verify == 1) {
                                // The comparison calls equals on birthday, so a caller must pass a
                                // non-null string.
                                if (birthday.equals(NO_VERIFIED)) {
                                    registerTimeBc(singleGameState);
                                    certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                                } else getCertificationInfo(birthday);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("getVerifiedIsOpen code is " + code + " errorMessage=" + errorMessage);
                    // Only a 1001 error while the device has no network falls back to offline
                    // play. The fallback uses the cached category, which is -1 if nothing was ever
                    // stored. Any other error is only logged.
                    if (code == 1001 && !UtilTool.isNetworkAvailable(activity)) {
                        registerTimeBc(singleGameState);
                        certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                    }
                }
            });
    }

    /**
     * 将token 生日等基本信息传给服务器端，获取实名认证信息
     */
    public void getCertificationInfo(String birthday) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("token", mToken);
            param.put("uid", uid);
            if (!TextUtils.isEmpty(birthday)) {
                param.put("birthday", birthday);
            }
            if (!TextUtils.isEmpty(Special_json)) {
                param.put("Special_json", Special_json);
            }
            getVerifiedDataFromServer(param, NConstants.GET_CERTIFICATIONINFO, new OneSdkHttpListener() {
                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        int errno = jObject.optInt("errno");
                        // getString throws JSONException when errmsg is absent, so such a response
                        // goes to the catch block and none of the fields below are updated.
                        String errmsg = jObject.getString("errmsg");
                        if (errno == 0) {
                            mHasAdult = jObject.optInt("hasAdult");
                            mAge = jObject.optInt("age");
                            mUnionid = jObject.getString("unionid");
                            // The values are cached before the branch, so the offline paths can
                            // read them later even if no case below matches.
                            setSPAge(mAge);
                            setSPHasAdult(mHasAdult);
                            setSPUnionid(mUnionid);
                            // optInt gives 0 for a missing hasAdult, and 0 matches no case, so no
                            // control starts. -1 starts the local countdown, 1 stops
                            // AddictionUtils, and 2 to 4 fetch the remaining play time.
                            switch (mHasAdult) {
                                // mHasAdult 取值为：1成年 ， 2青少年 ， 3儿童 ， 4未知
                                case -1:
                                    registerTimeBc(singleGameState);
                                    certSingleManager.startCertSingle(new CertSingleBean(mHasAdult));
                                    break;
                                case 1:
                                    AddictionUtils.getInstance().stopAntiAddiction();
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    getGameUserPlayTime();
                                    break;
                            }
                        } else {
                            LogUtils.e(TAG_ADDI, "errorNo=" + errno + " errmsg=" + errmsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("getCertificationInfo code is " + code + " errorMessage=" + errorMessage);
                }
            });
    }

    /**
     * 获取玩家在线时长并按 is_use 处理
     */
    public void getGameUserPlayTime() {
            Map<String, String> param = new HashMap<String, String>();
            // mUnionid is empty unless getCertificationInfo or getIdentityInfoServers has already
            // filled it, so call this after one of them succeeds.
            param.put("unionid", mUnionid);
            param.put("uid", uid);
            getVerifiedDataFromServer(param, NConstants.GET_ONLINE_TIME, new OneSdkHttpListener() {
                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errno = jsonObject.optInt("errno");
                        if (errno == 0) {
                            int is_use = jsonObject.optInt("is_use");
                            int total_duration = jsonObject.optInt("total_duration");
                            switch (is_use) {
                                case 0:
                                    showWebDialogPeriodLimit();
                                    AddictionUtils.getInstance().stopAntiAddiction();
                                    break;
                                case 1:
                                    openChannelPrevent(total_duration);
                                    break;
                                case 2:
                                    showWebDialogTimeLimit();
                                    AddictionUtils.getInstance().stopAntiAddiction();
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("getGameUserPlayTime code is " + code + " errorMessage=" + errorMessage);
                }
            });
    }

    /**
     * 游戏主动上报在线时长
     */
    public void updateOnlineTime() {
            Map<String, String> param = new HashMap<String, String>();
            param.put("unionid", mUnionid);
            param.put("uid", uid);
            getVerifiedDataFromServer(param, NConstants.ONLINE_TIME, new OneSdkHttpListener() {
                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        int errno = jObject.optInt("errno");
                        if (errno == 0) {
                            int is_use = jObject.optInt("is_use");
                            updateOnlineTimeResponse(is_use);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("updateOnlineTime code is " + code + " errorMessage=" + errorMessage);
                }
            });
    }

    /**
     * 根据 is_use 停止游戏或继续游戏
     * 0-禁⽌登陆/登出
     * 1-在线时⻓更新
     * 2-超过时⻓禁⽌游戏
     *
     * @param is_use
     */
    private void updateOnlineTimeResponse(int is_use) {
        // is_use 1 (time updated) needs no action, so only 0 and 2 appear; any other value is
        // ignored.
        switch (is_use) {
            case 0:
                showWebDialogPeriodLimit();
                AddictionUtils.getInstance().stopAntiAddiction();
                break;
            case 2:
                showWebDialogTimeLimit();
                AddictionUtils.getInstance().stopAntiAddiction();
                break;
        }

    }

    /**
     * 获取是自己防沉迷还是官方防沉迷
     */
    public void certificationStateServers(String appKey) {
            Map<String, String> param = new HashMap<String, String>();
            // uid falls back to the device id only while empty, so a uid set earlier through
            // setSPUid is kept, and the fallback is kept for later calls.
            if (TextUtils.isEmpty(uid)) {
                uid = UtilTool.getDeviceId(activity);
            }
            param.put("uapi_key", appKey);
            getVerifiedDataFromServer(param, NConstants.getCertificationState_Url, new OneSdkHttpListener() {

                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        int errno = jObject.optInt("errno");
                        if (errno == 0) {
                            int is_need_verify = jObject.optInt("is_need_verify");
                            int is_force_verify = jObject.optInt("is_force_verify");
                            int is_adult_verify = jObject.optInt("is_adult_verify");
                            int is_identity_verify = jObject.optInt("is_identity_verify");
                            // Countdown opens only when both adult and force verification are 1;
                            // for example, force 0 with adult 1 leaves the tag false, which is the
                            // case isAdultControlGame catches later.
                            boolean openState = is_adult_verify == 1 && is_force_verify == 1;
                            certSingleManager.setOpenTag(openState);
                            gameIsForce = is_force_verify;
                            gameAdultVer = is_adult_verify;
                            gameIdentity = is_identity_verify;
                            if (is_need_verify == 1) {//true 是官方防沉迷
                                getIdentityInfoServers(appKey);
                            } else {//false 自己防沉迷
                                // In the game's own flow the game is told to show no countdown and
                                // not to force verification.
                                if (isGameAddiction()) {
                                    onAddictionInfoCallback(false, false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("certificationStateServers code: " + code + " errorMessage: " + errorMessage);
                    if (code == 1001 && !UtilTool.isNetworkAvailable(activity)) {
                        // Offline fallback: if excuOfflineAdult has already blocked play for an
                        // unverified player, nothing more runs; otherwise the game is notified and
                        // the local countdown starts with the cached category.
                        if (!excuOfflineAdult()) {
                            if (isGameAddiction()) {
                                onAddictionInfoCallback(false, false);
                            }
                            registerTimeBc(singleGameState);
                            certSingleManager.startCertSingle(new CertSingleBean(getSPHasAdult()));
                        }
                    }
                }
            });
    }

    /**
     * 获取是否成年
     */
    private void getIdentityInfoServers(String appKey) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("uapi_key", appKey);
            param.put("uid", uid);
            getVerifiedDataFromServer(param, NConstants.getIdentityInfo_Url, new OneSdkHttpListener() {

                @Override
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errno = jsonObject.optInt("errno");
                        if (errno == 0) {
                            String realnameStr = jsonObject.optString("is_realname");
                            // optString yields "" for a missing key; since "" is not "1", the
                            // player is then handled as not adult.
                            adult = jsonObject.optString("is_adult");
                            int age = jsonObject.optInt("age");
                            // When the server sends no unionid, the current uid is used in its
                            // place, so unionid-keyed requests still have a value.
                            mUnionid = jsonObject.optString("unionid", uid);
                            setSPUnionid(mUnionid);
                            // Not verified: a game with a listener is told to show the countdown,
                            // with force taken from gameIsForce; without a listener, the SDK opens
                            // its own certification page.
                            if ("0".equals(realnameStr)) {
                                if (isGameAddiction()) {
                                    onAddictionInfoCallback(true, gameIsForce == 1);
                                } else {
                                    showWebCertificationDialog();
                                }
                            } else {
                                if (isGameAddiction()) {
                                    onAddictionInfoCallback(false, false);
                                }

                                setSPAge(age);
                                // Age is stored as the category from transformAge; for example,
                                // age 17 is stored as 2 and age 10 as 3.
                                setSPHasAdult(transformAge(age));
                                if (!"1".equals(adult)) {
                                    // Order matters. An open tag wins first, then adult-control
                                    // games, then heartbeat channels, and only when none of these
                                    // applies is the local control stopped. Example: open tag
                                    // false, gameIsForce 0, gameAdultVer 1, listener set and adult
                                    // "0" lead to getGameState.
                                    if (certSingleManager.getOpenTag()) {
                                        if (isHeartGame()) {
                                            getGameUserPlayTime();
                                        } else {
                                            getGameState();
                                        }
                                    } else if (isAdultControlGame()) {
                                        getGameState();
                                    } else if (isHeartGame()) {
                                        getGameUserPlayTime();
                                    } else {
                                        certSingleManager.stopAntiAddiction();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("getIdentityInfoServers code: " + code + " errorMessage: " + errorMessage);
                }
            });

    }

    //判断是否是纯控管渠道不申请实名 is_adult !=="-1" 申请实名 is_adult === "-1"
    private boolean isAdultControlGame() {
        // A null adult passes this test, since "-1".equals(null) is false.
        boolean adultGameCondition = !"-1".equals(adult);
        boolean serverAdultCondition = gameIsForce == 0 && gameAdultVer == 1;
        return isGameAddiction() && adultGameCondition && serverAdultCondition;
    }

    /**
     * Sends callback code 111 with two boolean entries. Every caller shown checks isGameAddiction
     * first, so gListener is set whenever this runs.
     */
    private void onAddictionInfoCallback(boolean isShowCountdown, boolean isForce) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("isShowCountdown", isShowCountdown);
        map.put("isForce", isForce);
        gListener.onAddictionCallBack(111, map);
    }

    public void startH5AddictionDialog() {
        showWebCertificationDialog();
    }

    /**
     * 获取游戏状态，按 is_use 开始计时或弹出限制提示
     */
    public void getGameState() {
            Map<String, String> param = new HashMap<String, String>();
            param.put("uid", uid);
            getVerifiedDataFromServer(param, NConstants.getGameState_Url, new OneSdkHttpListener() {
                public void onResponse(int code, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errno = jsonObject.optInt("errno");
                        if (errno == 0) {
                            int isUse = jsonObject.optInt("is_use");
                            int totalDuration = jsonObject.optInt("total_duration");
                            int alreadyDuration = jsonObject.optInt("already_duration");
                            if (isUse == 1) {// 游戏可用
                                registerTimeBc(singleGameState);
                                // The bean takes the cached category rather than a value from this
                                // response, so the category must have been stored first.
                                CertSingleBean certSingleBean = new CertSingleBean();
                                certSingleBean.setAdult(getSPHasAdult());
                                certSingleBean.setAlreadyTime(alreadyDuration);
                                certSingleBean.setTotalTime(totalDuration);
                                certSingleManager.startCertSingle(certSingleBean);
                            } else if (isUse == 0) {// 当前时段禁止游戏
                                showWebDialogPeriodLimit();
                                certSingleManager.stopAntiAddiction();
                            } else if (isUse == 2) {// 游戏超过时长，禁止游戏
                                showWebDialogTimeLimit();
                                certSingleManager.stopAntiAddiction();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    LogUtils.e("getGameState code: " + code + " errorMessage: " + errorMessage);
                }
            });
    }

    /**
     * 旧版心跳上报
     */
    boolean isFirstReportHeart = false;

    /**
     * The first call reports duration "0" and every later call reports "180"; the flag is set
     * before the request returns, so a failed request still counts as the first report.
     */
    public void oldHeartReport() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", uid);
        param.put("duration", isFirstReportHeart ? "180" : "0");
        isFirstReportHeart = true;
        getVerifiedDataFromServer(param, NConstants.reportGameDuration_Url, new OneSdkHttpListener() {
            public void onResponse(int code, String response) {
            }

            @Override
            public void onError(int code, String errorMessage) {
                LogUtils.e("oldHeartReport code: " + code + " errorMessage: " + errorMessage);
            }
        });
    }

    /**
     * 防沉迷时间上报接口
     */
    public void startHeart() {
        // Only starts HeartUtils; the reports themselves arrive later as heart_running events
        // handled in onPostTimeEvent.
        HeartUtils.getInstance().startAntiAddiction();
    }

    //时段限制
    public void showWebDialogPeriodLimit() {
        // The "interval" argument picks the time-period version of the time-limit page; the empty
        // string in showWebDialogTimeLimit picks the total-duration version.
        showWebTimeDialog("interval");
    }

    //累计时长超时
    public void showWebDialogTimeLimit() {
        showWebTimeDialog("");
    }

    public void showWebDialogPayLimit(int age, String limitcase) {
        showWebPayDialog(age, limitcase);
    }

    /**
     * 显示本地支付限制提示弹窗
     */
    public void showLocalDialogPayLimit() {
        // Uses the local layout and not the web page, so it also works offline; that is why
        // syncOrderOnError uses it for codes 1059 and 1001.
        promptDialog = PromptCertDialog.show(activity, R.layout.pay_limit_dialog, new PromptCertDialog.BindView() {
            @Override
            public void onBind(PromptCertDialog dialog, View view) {
                View determine = view.findViewById(R.id.tv_confirm);
                determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promptDialog.doDismiss();
                    }
                });
            }
        });
    }

    private void showWebTimeDialog(String str) {
        // Opens the shared certification page in "timelimit" mode; str goes in the position where
        // showWebPayDialog passes limitcase.
        ViewUtils.showVerWebViewDialog(activity,
                NConstants.certificationWebH5Url,
                "",
                data.get("appKey") + "",
                uid,
                getSdkChannel(),
                getSubSdkChannel(),
                getSdkVersion(),
                "timelimit",
                "",
                str, "");
    }

    /**
     * Same page in "paylimit" mode, with age sent as text; an uncached age is sent as "-1".
     */
    private void showWebPayDialog(int age, String limitcase) {
        ViewUtils.showVerWebViewDialog(activity,
                NConstants.certificationWebH5Url,
                "",
                data.get("appKey") + "",
                uid,
                getSdkChannel(),
                getSubSdkChannel(),
                getSdkVersion(),
                "paylimit",
                "" + age,
                limitcase,
                "");
    }

    /**
     * Same page in "authenticate" mode, passing gameIsForce and gameIdentity, which are "-1" if
     * certificationStateServers has not yet succeeded.
     */
    private void showWebCertificationDialog() {
        ViewUtils.showVerWebViewDialog(activity,
                NConstants.certificationWebH5Url,
                "" + gameIsForce,
                data.get("appKey") + "",
                uid,
                getSdkChannel(),
                getSubSdkChannel(),
                getSdkVersion(),
                "authenticate",
                "",
                "",
                gameIdentity + "");
    }

    /**
     * Single-game channels start the local countdown from zero played time up to totalTime. Other
     * channels start AddictionUtils and, for players not known to be adult, also register the
     * 21:00 online-time report.
     */
    private void openChannelPrevent(int totalTime) {
        if (isSingleGame()) {
            registerTimeBc(singleGameState);
            CertSingleBean certSingleBean = new CertSingleBean();
            certSingleBean.setAdult(getSPHasAdult());
            certSingleBean.setAlreadyTime(0);
            certSingleBean.setTotalTime(totalTime);
            certSingleManager.startCertSingle(certSingleBean);
        } else {
            // 非成年用户注册定时联网上报
            if (!"1".equals(adult)){
                registerTimeBc(netGameState);
            }
            AddictionUtils.getInstance().startAntiAddiction();
        }
    }

    /**
     * 支付 onError 在此弹框提示
     *
     * @param code
     * @param errorMessage
     */
    public void syncOrderOnError(int code, String errorMessage) {
        LogUtils.e("code=" + code + ",errorMessage=" + errorMessage);


        // Cached age, or -1 if none is stored; it only fills the web pay dialog.
        int age = getSPAge();
        switch (code) {
            case 1056:
                showWebDialogPayLimit(age, "month");
                break;
            case 1057://单笔支付已达上限
                showWebDialogPayLimit(age, "single");
                break;
            case 1058:
                showWebDialogPayLimit(age, "");
                break;
            case 1059://未实名认证
                showLocalDialogPayLimit();
                break;
            case 1001://无网络时本地提示
                // For 1001 the local dialog appears only when the device is offline and no game
                // listener is set; either way the callbacks below still fire.
                if (!UtilTool.isNetworkAvailable(activity) && !isGameAddiction()) {
                    showLocalDialogPayLimit();
                }
                break;
            case 1055:
                showOneSDKPayCloseDialog(code, errorMessage);
                // Returns early, so 1055 skips the callbacks below; the error dialog's listener
                // reports through onCallBack on its own.
                return;
        }
        // Any code not listed above, such as 1060, shows no dialog but still reaches both
        // callbacks.
        onCallBack(33, code + "&" + errorMessage);
        onLifeCallBack(9, OneSDKManager.buildPayChannelMap("Pay_onesdk_fail", "", String.valueOf(code), errorMessage));

    }

    public void setSPAge(int mAge) {
        this.mAge = mAge;
        // The key is scoped by channel and the static uid. For example, channel "bridetra" and uid
        // "123" give "age_bridetra_123". A value written before setSPUid or the device-id fallback
        // lands under a key with an empty uid.
        spInstance.putIntValue(spAge + "_" + getSdkChannel() + "_" + uid, mAge);
    }

    public int getSPAge() {
        return spInstance.getIntValue(spAge + "_" + getSdkChannel() + "_" + uid, -1);
    }

    public void setSPHasAdult(int mHasAdult) {
        this.mHasAdult = mHasAdult;
        spInstance.putIntValue(spHasAdult + "_" + getSdkChannel() + "_" + uid, mHasAdult);
    }

    public int getSPHasAdult() {
        return spInstance.getIntValue(spHasAdult + "_" + getSdkChannel() + "_" + uid, -1);
    }

    public void setSPUnionid(String unionid) {
        // Only the preference is written here; mUnionid is set separately by the network
        // callbacks.
        spInstance.putStringValue(spUnionid + "_" + getSdkChannel() + "_" + uid, unionid);
    }

    public String getSPUnionid() {
        return spInstance.getStringValue(spUnionid + "_" + getSdkChannel() + "_" + uid, "");
    }

    public void setSPTime(int time) {
        // Handed straight to certSingleManager, whose own storage key is not built here.
        certSingleManager.saveSPTime(time);
    }

    public void setSPUid(String uid) {
        // Writes the static field, so the change reaches every instance and every later preference
        // key.
        PreventAddictionManager.uid = uid;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public void showOneSDKPayCloseDialog(int code, String message) {
        ViewUtils.showOneSDKErrorDialog(activity, code, message,
                ViewUtils.Errortype.PAYTYPE, new OneSdkFunListener() {
                    @Override
                    public void onLoginFail(int code, String msg) {
                        onCallBack(code, msg);
                    }
                });
    }

    /**
     * Runs on the main thread. Each timer event type is routed to its report: the heartbeat
     * duration report, the local single-game heartbeat, or the online-time update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTimeEvent(MessageEvent messageEvent) {
        switch (messageEvent.type) {
            case "heart_running":
                oldHeartReport();
                break;
            case "start_single_game":
                certSingleManager.onSingleGameHeart();
                break;
            case "start_net_game":
                updateOnlineTime();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the age returned by the certification web page; the text in customMsg must be an
     * integer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSEvent(MessageEvent messageEvent) {
        if (messageEvent.type.equals("js_transfer")) {
            int age = Integer.parseInt(messageEvent.customMsg);
            if (isGameAddiction()) {
                // Callback code 113 with status true tells a listening game that verification
                // finished, before any age-based control starts.
                HashMap<String, Object> map = new HashMap<>();
                map.put("status", true);
                gListener.onAddictionCallBack(113, map);
            }
            if (age < 18) {
                setSPAge(age);
                // adult becomes the category as text, for example age 15 gives "3"; since that is
                // not "-1", isAdultControlGame can pass.
                adult = transformAge(age) + "";
                setSPHasAdult(transformAge(age));
                if (isHeartGame()) {
                    getGameUserPlayTime();
                } else {
                    // For channels outside the heartbeat list, control starts only when the open
                    // tag or adult-control applies; otherwise a minor is stored but no countdown
                    // begins.
                    if (certSingleManager.getOpenTag() || isAdultControlGame()) {
                        getGameState();
                    }

                }
            } else if (age >= 18) {
                setSPAge(age);
                setSPHasAdult(1);
            }
        }
    }

    /**
     * 是否开通游戏防沉迷
     */
    private boolean isGameAddiction() {
        // Decided only by whether setGameListener has been given a non-null listener.
        return gListener != null;
    }

    /**
     * 是否是单机渠道，是 true
     */
    private boolean isSingleGame() {
        return Arrays.asList(SINGLE_GAME_CHANNEL).contains(getSdkChannel());
    }

    /**
     * 是否是联网心跳上报渠道,是 true
     */
    private boolean isHeartGame() {
        return Arrays.asList(HEART_GAME_CHANNEL).contains(getSdkChannel());
    }

    // 21:00 时触发一次上报，然后注销
    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK is delivered once a minute, so the exact 21:00 check matches a
            // single tick per day while registered.
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            if (hour == 21 && min == 0) {
                if (mTimeState == netGameState) {
                    updateOnlineTime();
                } else if (mTimeState == singleGameState) {
                    certSingleManager.onSingleGameHeart();
                }
                // Unregistered after the one report, so registerTimeBc must be called again before
                // another 21:00 report can happen.
                unRegisterTimeBc();
            }
        }
    };

    @Override
    public void onDestroy() {
            // The receiver is removed and AddictionUtils stopped; unRegisterTimeBc does nothing if
            // no receiver is registered.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            AddictionUtils.getInstance().stopAntiAddiction();
            unRegisterTimeBc();
    }

    /**
     * Only the first call while registered takes effect; a later call with a different state is
     * dropped until unRegisterTimeBc runs, so the first mode picked decides the 21:00 action.
     */
    public void registerTimeBc(int timeState) {
        if (!mReceiverTag) {
            mTimeState = timeState;
            LogUtils.d("registerTime");
            IntentFilter mTimeFilter = new IntentFilter();
            // Time ticks can only be received by a receiver registered at runtime like this, not
            // one declared in the manifest.
            mTimeFilter.addAction(Intent.ACTION_TIME_TICK);
            mReceiverTag = true;
            activity.registerReceiver(mTimeReceiver, mTimeFilter);
        }
    }

    public void unRegisterTimeBc() {
        if (mReceiverTag) {
            LogUtils.d("unRegisterTime");
            mReceiverTag = false;
            activity.unregisterReceiver(mTimeReceiver);
        }
    }

    /**
     * 是否进行了实名认证
     */
    public boolean realNameVerifiedForGame() {
        // True once any category, including 0 from transformAge for a negative age, has been
        // stored under the current channel and uid.
        return getSPHasAdult() != -1;
    }

    public int getNorealNameInGameState() {
        return norealNameInGameState;
    }

    public void setNorealNameInGameState(int norealNameInGameState) {
        this.norealNameInGameState = norealNameInGameState;
    }

    /**
     * 无网络且未实名时按状态禁止游戏，已处理返回 true
     */
    public boolean excuOfflineAdult() {
        // Returns true only when offline, no category is cached, and the state is 1 or 2. Example:
        // offline, state 1, hasAdult -1 shows the SDK stop dialog and returns true; state 2 only
        // logs and leaves blocking to the game. When online it always returns false.
        if (!UtilTool.isNetworkAvailable(activity)) {
            if (getNorealNameInGameState() == onesdkStopGame && getSPHasAdult() == -1) {
                LogUtils.i("onesdk弹窗提示禁止游戏");
                certSingleManager.showStopGameDialog();
                return true;
            } else if (getNorealNameInGameState() == cpStopGame && getSPHasAdult() == -1) {
                LogUtils.i("cp弹窗提示禁止游戏");
                return true;
            }
        }

        return false;
    }

    /**
     * 18+ 返回1，16-17 返回2，8-15 返回3，0-7 返回4，负数返回0
     *
     * @param age
     */
    private int transformAge(int age) {
        // Checked from the highest bound down, so the first bound reached decides; age 16 fails
        // the >= 18 test and returns 2 at the >= 16 test.
        if (age >= 18) {
            return 1;
        } else if (age >= 16) {
            return 2;
        } else if (age >= 8) {
            return 3;
        } else if (age >= 0) {
            return 4;
        }
        return 0;
    }
}
