/*
 * Forwards game analytics events to the AppLog library. Callers set the app id and channel with
 * SetParams before init, because initAppLog builds its InitConfig from those two fields. init
 * keeps the activity that onResume and onPause later hand to AppLog. Each event method first logs
 * its Properties as a "key:value," string. It then maps chosen keys onto GameReportHelper calls
 * or, for custom events, copies every entry into a Bundle for AppLog.onEventV3.
 */
package com.bridetra.commonmta;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;

import java.util.Properties;

public class ReportDataEntry {
	private Activity activity = null;
	private String key = "";
	private String channel = "";

	private final static String TAG = "====>>ReportDataEntry";

	/**
	 * Must run before init; the stored values are read only once, when initAppLog builds the
	 * config.
	 */
	public void SetParams(String appId, String channelLabel) {
		key = appId;
		channel = channelLabel;
	}

	public void init(final Activity activity) {
		Log.d(TAG, "init");
		this.activity = activity;
		initAppLog();
	}

	private void initAppLog() {

		InitConfig config = new InitConfig(key, channel);
		config.setUriConfig(0); // 数据上报地址类型
		config.setEnablePlay(true);
		config.setImeiEnable(false);
		config.setAutoTrackEnabled(true);
		config.setLogEnable(false);
		AppLog.setEncryptAndCompress(true);
		// Both the application context and the activity come from the field set in init, so init
		// must have been given a non-null activity.
		AppLog.init(this.activity.getApplicationContext(), config,this.activity);
		Log.d(TAG, "---->>init end 222222222");

	}

	public void onResume() {
		AppLog.onResume(this.activity);
	}

	public void onPause() {
		AppLog.onPause(this.activity);
	}

	public void OnEventRegister(String regtype, boolean ok) {
		Log.d(TAG, "---->>OnEventRegister:" + regtype + "," + ok);
		GameReportHelper.onEventRegister(regtype, ok);
	}

	public void OnEventPurchase(Properties p) {

		String outfo = "";
		// Each value is cast to String, so a non-String value in the Properties throws
		// ClassCastException before anything is reported.
		for (Object key : p.keySet()) {
			String _key = (String) key;
			outfo = outfo + _key + ":" + (String) p.get(key) + ",";
		}

		Log.d(TAG, "---->>OnEventPurchase:" + outfo);
		// Amount and Money go through Integer.parseInt, so a missing or non-numeric value throws
		// NumberFormatException and nothing is sent; Amount "1" and Money "600" pass 1 and 600.
		// The success flag is always true, not read from p.
		GameReportHelper.onEventPurchase(p.getProperty("Type"),
				p.getProperty("Name"),
				p.getProperty("Id"),
				Integer.parseInt(p.getProperty("Amount")),
				p.getProperty("Channel"),
				p.getProperty("CurrencyType"),
				true,
				Integer.parseInt(p.getProperty("Money")));
	}

	public void sendKVEvent(String data){}
	public void OnEventPredefine(Properties p) {
		String outfo = "";
		for (Object key : p.keySet()) {
			String _key = (String) key;
			outfo = outfo + _key + ":" + (String) p.get(key) + ",";
		}

		Log.d(TAG, "---->>OnEventPredefine:" + outfo);
		String type = p.getProperty("Type");
		// A missing Type property leaves type null, and the equals call then throws; any other
		// Type value logs but reports nothing.
		if (type.equals("onEventCreateGameRole")) {
			GameReportHelper.onEventCreateGameRole(p.getProperty("Name"));
		} else if (type.equals("onEventUpdateLevel")) {
			GameReportHelper.onEventUpdateLevel(Integer.parseInt(p
					.getProperty("Level")));
		}
	}

	public void OnEventCustom(String type, Properties p) {
		Bundle bundle = new Bundle();
		String outfo = "";
		for (Object key : p.keySet()) {
			String _key = (String) key;
			outfo = outfo + _key + ":" + (String) p.get(key) + ",";
			bundle.putString(_key, (String) p.get(key));
		}
		Log.d(TAG, "---->>OnEventCustom:" + type + "-" + outfo);
		AppLog.onEventV3(type, bundle);
	}

	public void OnEventTutorial(String step) {
		Log.d(TAG, "Step-" + step);
		// Only the step name varies; the other quest fields are passed as empty strings, zero and
		// true.
		GameReportHelper.onEventQuest(step, "", "", 0, true,  "");
	}
}
