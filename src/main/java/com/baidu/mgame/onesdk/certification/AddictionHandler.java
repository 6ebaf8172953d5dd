/*
 * A single Handler runs a repeating timer that periodically posts a MessageEvent on the default
 * EventBus. postDelayed stores the runnable and type code in static fields and schedules the first
 * run. Each getHttp call re-posts that stored runnable after getCycleTime() seconds, so the cycle
 * keeps going. stopHandler cancels the pending run. Cycle and delay times are static and default
 * to 180 seconds.
 */
package com.baidu.mgame.onesdk.certification;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mgame.onesdk.application.MyLifecycleHandler;
import com.baidu.mgame.onesdk.model.MessageEvent;
import com.baidu.mgame.onesdk.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class AddictionHandler extends Handler{
    private static volatile AddictionHandler mHandler;
	private static final Object mLock = new Object();
	private static int mCycleTime = 3 * 60;
	private static int mDelayTime = 3 * 60;
	private static Runnable mRunnable;
	private static String mTypeCode;


	private AddictionHandler(){}

	private AddictionHandler(Looper mainLooper) {
		super(mainLooper);
	}

	/**
	 * Double-checked locking on mLock with a volatile field; only the Looper passed on the first
	 * call is used, and later arguments are ignored.
	 */
	public static AddictionHandler getInstance(Looper mainLooper){
		if(mHandler == null){
			synchronized(mLock) {
				if (mHandler == null) {
					mHandler = new AddictionHandler(mainLooper);
				}
			}
		}
		return mHandler;
	}

	/**
	 * delayTime is in seconds, so 180 becomes 180000 ms. The runnable and type code are kept for
	 * every later cycle.
	 */
	public boolean postDelayed(Runnable runnable, long delayTime,String typeCode){

		mRunnable = runnable;
		mTypeCode = typeCode;
		return super.postDelayed(runnable, delayTime * 1000);
	}

	public void getHttp() {
		// Rescheduling comes before the visibility check, so the timer keeps cycling while the app
		// is hidden; only the event post is skipped.
		mHandler.postDelayed(mRunnable, getCycleTime() * 1000);
		if(!MyLifecycleHandler.isApplicationVisible()){
			LogUtils.e("AddictionHandler不上传");
			return;
		}
		LogUtils.e("AddictionHandler上传");

		MessageEvent mMessageEvent = new MessageEvent();
		mMessageEvent.setType(mTypeCode);
		EventBus.getDefault().post(mMessageEvent);
	}

	public void stopHandler(){
		if(mRunnable != null && mHandler != null){
			mHandler.removeCallbacks(mRunnable);
		}
	}

	public static int getCycleTime() {
		return mCycleTime;
	}

	public static void setCycleTime(int cycleTime) {
		mCycleTime = cycleTime;
	}

	public static void setDelayTime(int delayTime) {
		mDelayTime = delayTime;
	}
	public static int getDelayTime() {
		return mDelayTime;
	}
}
