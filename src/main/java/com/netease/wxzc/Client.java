/*
 * Refuses to run on an incompatible device and otherwise prepares the engine's Android side. It
 * stores the files-dir path under NeoXRoot, creates Advert and ImagePicker, and forwards activity
 * results to the picker. A static timestamp records the last cancel-all of notifications.
 */
package com.netease.wxzc;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's main Activity: checks the device, points the engine root at the app's files dir and
 * creates the parts the engine calls (m_picker, m_advert).
 */
public class Client extends Activity {
	/**
	 * Static, so the timestamp outlives this Activity instance. It stays 0 until cancelAllNotices
	 * first runs.
	 */
	private static long s_cancel_all_time = 0;

	ImagePicker m_picker = null;
	Advert m_advert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On an incompatible device onCreate returns early and m_picker stays null, which is why
		// onActivityResult checks it.
		if (!DeviceCompatibilityCheck.getInstance().isDeviceCompatible(this)) {
			Log.e("Client", "device not compatible, finish");
			finish();
			return;
		}
		// commit writes the value synchronously, so NeoXRoot is saved before Advert and
		// ImagePicker are built.
		getSharedPreferences("neox_config", Context.MODE_PRIVATE).edit()
			.putString("NeoXRoot", getFilesDir().getAbsolutePath()).commit();
		m_advert = new Advert(this);
		m_picker = new ImagePicker(this);
		Log.i("Client", "Advert and ImagePicker created");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null when onCreate returned early on an incompatible device.
		if (m_picker != null) {
			m_picker.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Time of the last cancelAllNotices; AlarmReceiver drops notices stamped before it.
	 */
	public static long getCancelAllTime() {
		return s_cancel_all_time;
	}

	public void cancelAllNotices() {
		// The time is stamped before cancelAll, so a notice timed before this moment counts as
		// cancelled.
		s_cancel_all_time = System.currentTimeMillis();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
