// Stand-in for the NeoX engine's side of its JNI bridge: the real engine is native code that
// receives the picker's result; here the result is logged so a run shows what reached the engine.
package com.netease.neox;

import android.util.Log;

public class NativeInterface {
	public static void NativeOnPickResult(int code, String smallImagePath, String bigImagePath) {
		Log.i("NativeInterface", "NativeOnPickResult " + code + " " + smallImagePath + " " + bigImagePath);
	}
}
