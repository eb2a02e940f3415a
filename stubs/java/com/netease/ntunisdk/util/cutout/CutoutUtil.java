// Stand-in for the UniSDK cutout helper (outside code): tells whether the activity's window
// reports a display cutout (notch).
package com.netease.ntunisdk.util.cutout;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class CutoutUtil {
	public static boolean hasCutout(Activity activity) {
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return false;
		}
		WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
		return insets != null && insets.getDisplayCutout() != null;
	}
}
