// Stand-in for the UniSDK web view (outside code): a WebView that carries the game's user agent,
// hands non-http(s) links and the page's messages to the host's callback on the main thread,
// calls page functions, and returns a file chooser's activity result to the page.
package com.netease.ntunisdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UniWebView extends WebView {
	public static final String JS_BRIDGE = "UniWebViewBridge";
	public static final int REQUEST_CODE_FILE_CHOOSER = 0x5EB1;

	public interface UniWebViewCallback {
		void callback(String json, String jsMethod);
	}

	private UniWebViewCallback mCallback;
	private ValueCallback<Uri[]> mFileCallback;

	public UniWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsBridge(), JS_BRIDGE);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				try {
					report(new JSONObject().put("func", "handle_schemes").put("params", url).toString(), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				Context ctx = getContext();
				while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper) {
					ctx = ((ContextWrapper) ctx).getBaseContext();
				}
				if (!(ctx instanceof Activity)) {
					return false;
				}
				mFileCallback = callback;
				((Activity) ctx).startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_CHOOSER);
				return true;
			}
		});
	}

	/** What the page calls: UniWebViewBridge.postMessage(json, jsMethod). */
	public class JsBridge {
		@JavascriptInterface
		public void postMessage(String json, String jsMethod) {
			report(json, jsMethod);
		}
	}

	private void report(final String json, final String jsMethod) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.callback(json, jsMethod);
				}
			}
		});
	}

	public void setUniWebViewCallback(UniWebViewCallback callback) {
		mCallback = callback;
	}

	public void setUserAgent(String gameId, String appVersion, String scriptVersion, String channel, String additional) {
		String ua = getSettings().getUserAgentString() + " gameid/" + gameId + " appversion/" + appVersion
				+ " scriptversion/" + scriptVersion + " channel/" + channel;
		getSettings().setUserAgentString(TextUtils.isEmpty(additional) ? ua : ua + " " + additional);
	}

	public void evaluateJavascript(String func, String args) {
		evaluateJavascript(func + "(" + args + ")", (ValueCallback<String>) null);
	}

	public void onStop() {
		onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFileCallback == null) {
			return;
		}
		Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
		mFileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		mFileCallback = null;
	}
}
