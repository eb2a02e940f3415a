// Stand-in for the UniSDK resource-id reader (outside code): looks resource ids up by name in the
// app's own package, as a plug-in does that ships without its own R.
package com.netease.ntunisdk.ui;

import android.content.Context;

public class ResIdReader {
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
