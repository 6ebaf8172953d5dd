/*
 * Runs SDK setup when the application starts: the base setup first, then pointing network
 * constants at Config.hostUrl, then registering this application with SDKCore.
 */
package com.baidu.mgame.onesdk.application;

import cn.uc.paysdk.SDKCore;

import com.baidu.mgame.onesdk.Config;
import com.baidu.mgame.onesdk.net.NConstants;

public class OneApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		NConstants.refreshHost(Config.hostUrl);
		SDKCore.registerEnvironment(this);
	}
}
