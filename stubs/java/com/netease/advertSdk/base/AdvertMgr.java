// Stand-in for the ad SDK's manager (an ad service, not rebuilt): logs its init and each event
// with its channel and attributes instead of sending them.
package com.netease.advertSdk.base;

import android.content.Context;
import android.util.Log;

public class AdvertMgr {
	private static AdvertMgr s_inst = null;

	public static AdvertMgr getInst() {
		if (s_inst == null) {
			s_inst = new AdvertMgr();
		}
		return s_inst;
	}

	public void init(Context context) {
		Log.i("AdvertMgr", "init " + context.getPackageName());
	}

	public void trackEvent(String event, String channel, String attributes, Object extra) {
		Log.i("AdvertMgr", "trackEvent " + event + " " + channel + " " + attributes);
	}
}
