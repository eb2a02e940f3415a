/*
 * Shows a web page in a Dialog hosting a UniWebView, either full screen or at a caller-given
 * position and size, with optional close/back/forward/refresh bars, and bridges messages between
 * the page's JavaScript and native code. openWebView stores the caller's settings in fields and,
 * when no dialog exists yet or closeWebview has cleared it, runs init, which sizes the window,
 * picks the right bar in landscape or the top bar in portrait, and then has initWebview load the
 * URL. Pages reach native code two ways: the UniWebView callback, which forwards music calls and
 * listed URL schemes to SdkBase.extendFuncCall, and postMsgToNative, which handles clipboard,
 * browser, close and image-save requests and answers through onJsCallback. An image save can wait
 * on a storage permission request, so its URL and identifier are kept in fields until
 * onRequestPermissionsResult resumes it. The host must forward resume, stop, activity-result and
 * permission-result events.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ui.ResIdReader;
import com.netease.ntunisdk.ui.UniWebView;
import com.netease.ntunisdk.util.cutout.CutoutUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance whose fields describe the single webview in use, so each openWebView call
 * overwrites the settings left by the previous one.
 */
public class NgWebviewProxy {
	public static final String ACTION_OPENBROWSER = "openBrowser";
	public static final String ACTION_COPE2PASTEBOARD = "copyToPasteboard";
	public static final String ACTION_SAVEWEBIMAGE = "saveWebImage";
	public static final String ACTION_SHAREMODULE = "shareModule";
	public static final String ACTION_CLOSEWEBVIEW = "closeWebView";

	private static NgWebviewProxy mProxy = null;
	private Context mContext;
	private Activity mAct;

	private String mUrl;
	private int mTargetSdkVersion = 0;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * mIdentifier and mImageURL hold a pending image save across the permission request, since the
	 * request's result arrives in a later, separate call.
	 */
	private String mIdentifier;
	private String mImageURL;
	private int originX;
	private int originY;
	/**
	 * A width of zero or less selects full-screen mode in init, where originX, originY and height
	 * are ignored.
	 */
	private int width;
	private int height;
	private boolean navigationBarVisible;
	/**
	 * Comma-separated URL prefixes that the UniWebView callback may act on; empty or null means no
	 * scheme is handled.
	 */
	private String handle_schemes;
	private String scriptVersion;
	private String additionalUserAgent;

	private static String TAG = "UniSDK NgWebviewProxy";
	/**
	 * Masking with 0xFFFF keeps the code in 0..65535 and non-negative even in the case where
	 * Math.abs of Integer.MIN_VALUE stays negative.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = Math.abs(TAG.hashCode()) & 0xFFFF;
	private Dialog mDialog;
	private UniWebView uniWv;
	private RelativeLayout mContentView;
	private RelativeLayout mTopNavigationBar;
	private RelativeLayout mRightNavigationBar;

	private NgWebviewProxy() {

	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static NgWebviewProxy getInstance() {

		if (mProxy == null) {
			synchronized (NgWebviewProxy.class) {
				if (mProxy == null) {
					mProxy = new NgWebviewProxy();
				}
			}
		}
		return mProxy;
	}

	/**
	 * Both fields are set by init and nulled by closeWebview, so after a close the next
	 * openWebView builds a new dialog and webview.
	 */
	private boolean isInitialized() {
		return mDialog != null && uniWv != null;
	}

	private void init() {
		// Landscape throughout this class means widthPixels > heightPixels, read once per init.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		int dialogResID = ResIdReader.getLayoutId(mContext, "ng_wv_main_act");
		mDialog.setContentView(dialogResID);
		mDialog.setCancelable(false);

		int cutoutH = getCutoutHeight();

		// Positioned mode: the cutout offset is applied to x in landscape and to y in portrait, as
		// a lower bound. Example: landscape, cutoutH 90, originX 20 gives lp.x 90, while originX
		// 200 stays 200.
		if (width > 0) {
			WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
			mDialog.getWindow().setGravity(Gravity.TOP | Gravity.START);
			if (mScreenWidth > mScreenHeight) {
				if (originX < cutoutH) {
					lp.x = cutoutH;
				} else {
					lp.x = originX;
				}
				lp.y = originY;
			} else {
				if (originY < cutoutH) {
					lp.y = cutoutH;
				} else {
					lp.y = originY;
				}
				lp.x = originX;
			}
			// Width and height are clipped so the window ends at the screen edge, using the
			// adjusted x and y.
			lp.width = getLength(lp.x, width, mScreenWidth);
			lp.height = getLength(lp.y, height, mScreenHeight);
			mDialog.getWindow().setAttributes(lp);
		} else if (cutoutH > 0) {
			mContentView = mDialog.findViewById(ResIdReader.getId(mContext, "content_view"));
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
			if (mScreenWidth > mScreenHeight) {
				layoutParams.rightMargin = cutoutH;
				layoutParams.leftMargin = cutoutH;
			} else {
				layoutParams.topMargin = cutoutH;
				layoutParams.bottomMargin = cutoutH;
			}
		}

		mTopNavigationBar = mDialog.findViewById(ResIdReader.getId(mContext, "top_navigation_bar"));
		mRightNavigationBar = mDialog.findViewById(ResIdReader.getId(mContext, "right_navigation_bar"));

		// Listeners are wired on both bars before one is chosen, because either bar may be the
		// visible one depending on orientation.
		initNavigationView();
		if (mScreenWidth > mScreenHeight) {
			showRightNavigationBar();
		} else {
			showTopNavigationBar();
		}
		initWebview();
	}

	/**
	 * Returns a fixed 90 when the activity reports a cutout, else 0; init uses the value directly
	 * as a pixel offset or margin.
	 */
	private int getCutoutHeight() {
		boolean hasCutout = CutoutUtil.hasCutout(mAct);
		Log.d(TAG, "hasCutout : " + hasCutout);
		if (hasCutout) {
			return 90;
		}
		return 0;
	}

	/**
	 * Example: x 90, width 2000, screen 1920 gives 1830; when x + width fits, width is returned
	 * unchanged.
	 */
	private int getLength(int x, int width, int sx) {
		if (x + width > sx) {
			return sx - x;
		}
		return width;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initWebview() {
		uniWv = mDialog.findViewById(ResIdReader.getId(mContext, "uni_webview"));

		String gameId = SdkMgr.getInst().getPropStr("YY_GAMEID");
		String appVersion = UniSdkUtils.getAppVersionName(mContext);
		// An empty script version falls back to the app's version name before it goes into the
		// user agent.
		if (TextUtils.isEmpty(scriptVersion)) {
			scriptVersion = appVersion;
		}
		String channel = SdkMgr.getInst().getChannel();
		uniWv.setUserAgent(gameId, appVersion, scriptVersion, channel, additionalUserAgent);

		// Cache is cleared and disabled so every open fetches the page fresh.
		uniWv.clearCache(true);
		WebSettings settings = uniWv.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 提供给UniWebview使用的jsbridge，向js注册一个全局变量
		uniWv.addJavascriptInterface(this, "AndroidJSBridge");
		// Only two kinds of func are acted on: ones containing GameMusic are forwarded with
		// jsMethod so the game can reply, and ones containing handle_schemes are matched against
		// the configured prefixes; anything else is logged and dropped.
		uniWv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
			@Override
			public void callback(String json, String jsMethod) {
				UniSdkUtils.d(TAG, "UniWebview callback, json=" + json + ", jsMethod=" + jsMethod);
				try {
					JSONObject callbackObj = new JSONObject();
					callbackObj.put("methodId", "NGWebViewOpenURL");
					SdkBase base = (SdkBase) SdkMgr.getInst();

					JSONObject jsonObj = new JSONObject(json);

					String func = jsonObj.optString("func");
					if (func.contains("GameMusic")) {
						String params = jsonObj.optString("params");
						callbackObj.put("func", func);
						callbackObj.put("params", params);
						callbackObj.put("callback", jsMethod);
						base.extendFuncCall(callbackObj.toString());
					} else if (func.contains("handle_schemes")) {
						// With no configured schemes the URL is ignored entirely.
						if (TextUtils.isEmpty(handle_schemes)) return;
						String[] schemaArr = handle_schemes.split(",");
						boolean handledScheme = false;
						String url = jsonObj.optString("params");
						for (String schema : schemaArr) {
							if (url.startsWith(schema)) {
								handledScheme = true;
								break;
							}
						}
						if (handledScheme) {
							// A URL must both start with one of the configured prefixes and with
							// one of these two literal schemes to have any effect.
							if (url.startsWith("idvurl://")) {
								callbackObj.put("gameHandleURL", url);
								base.extendFuncCall(callbackObj.toString());
							} else if (url.startsWith("unisdk-jsbridge://")) {
								int begin = url.indexOf("://msg/") + 7;
								int end = url.indexOf("?data=");
								if (end < 0) end = url.length();
								String action = url.substring(begin, end);
								if ("close".equals(action)) {
									closeWebview();
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of web contents is switched on only for debuggable builds.
			if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				UniWebView.setWebContentsDebuggingEnabled(true);
			}
		}

		uniWv.loadUrl(mUrl);
	}

	private void initNavigationView() {
		ImageView rClose = mDialog.findViewById(ResIdReader.getId(mContext, "r_close"));
		ImageView rBack = mDialog.findViewById(ResIdReader.getId(mContext, "r_back"));
		ImageView rForward = mDialog.findViewById(ResIdReader.getId(mContext, "r_forward"));
		ImageView rRefresh = mDialog.findViewById(ResIdReader.getId(mContext, "r_refresh"));
		initNavigationItem(rClose, rBack, rForward, rRefresh);

		ImageView tClose = mDialog.findViewById(ResIdReader.getId(mContext, "t_close"));
		ImageView tBack = mDialog.findViewById(ResIdReader.getId(mContext, "t_back"));
		ImageView tForward = mDialog.findViewById(ResIdReader.getId(mContext, "t_forward"));
		ImageView tRefresh = mDialog.findViewById(ResIdReader.getId(mContext, "t_refresh"));
		initNavigationItem(tClose, tBack, tForward, tRefresh);

	}

	/**
	 * Both bars share these handlers; back, forward and refresh check uniWv for null because it is
	 * cleared on close.
	 */
	private void initNavigationItem(ImageView closeIv, ImageView backIv, ImageView forwardIv, ImageView refreshIv) {
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The game is told of the close with func webview_close before closing;
				// closeWebview still runs if building that message throws.
				JSONObject callbackObj = new JSONObject();
				try {
					callbackObj.put("methodId", "NGWebViewOpenURL");
					callbackObj.put("func", "webview_close");
					SdkBase base = (SdkBase) SdkMgr.getInst();
					base.extendFuncCall(callbackObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeWebview();
			}
		});
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uniWv != null && uniWv.canGoBack()) {
					uniWv.goBack();
				}
			}
		});
		forwardIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uniWv != null && uniWv.canGoForward()) {
					uniWv.goForward();
				}
			}
		});
		refreshIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uniWv != null) {
					uniWv.reload();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void closeWebview() {
		// new Handler() binds to the calling thread's looper, which is why postMsgToNative hops to
		// the UI thread before calling this; the 100 ms delay lets the current callback finish
		// before the webview is destroyed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Session cookies are dropped on every close, so a later open starts without them.
				CookieManager.getInstance().removeSessionCookies(null);
				if (uniWv != null) {
					uniWv.destroy();
					uniWv = null;
				}
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		}, 100);
	}

	/**
	 * The unused bar is always hidden; the chosen bar shows only when navigationBarVisible is
	 * true.
	 */
	private void showTopNavigationBar() {
		if (navigationBarVisible) {
			mTopNavigationBar.setVisibility(View.VISIBLE);
		} else {
			mTopNavigationBar.setVisibility(View.GONE);
		}
		mRightNavigationBar.setVisibility(View.GONE);
	}

	private void showRightNavigationBar() {
		if (navigationBarVisible) {
			mRightNavigationBar.setVisibility(View.VISIBLE);
		} else {
			mRightNavigationBar.setVisibility(View.GONE);
		}
		mTopNavigationBar.setVisibility(View.GONE);
	}

	/**
	 * ctx must be an Activity, since it is cast to one. If a dialog already exists, init is
	 * skipped, so the new URL, geometry, schemes and user agent only take effect after a close.
	 */
	public void openWebView(Context ctx, String url, String sv, int x, int y, int w, int h, String userAgent, boolean navBarVisible, String hdlschemes) {
		this.mContext = ctx;
		this.mUrl = url;
		this.scriptVersion = sv;
		this.originX = x;
		this.originY = y;
		this.width = w;
		this.height = h;
		this.additionalUserAgent = userAgent;
		this.navigationBarVisible = navBarVisible;
		this.handle_schemes = hdlschemes;
		this.mAct = (Activity) mContext;

		if (!isInitialized()) {
			init();
		}
		mDialog.show();
	}

	public void onResume() {
		if (uniWv != null) {
			uniWv.onResume();
		}
	}

	public void onStop() {
		if (uniWv != null) {
			uniWv.onStop();
		}
	}

	/**
	 * Any other request code is ignored. The stored save is resumed whatever grantResults hold; a
	 * failed write reaches the page as a failed result.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		UniSdkUtils.d(TAG, "sdkOnRequestPermissionsResult, requestCode = " + requestCode);
		if (REQUEST_CODE_ASK_PERMISSIONS == requestCode) {
			saveWebImg(mIdentifier, mImageURL);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (uniWv != null) {
			uniWv.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * WebView calls JavascriptInterface methods off the UI thread, so UI work here is posted via
	 * runOnUiThread or onJsCallback. Expects JSON with methodId, optional reqData and identifier;
	 * methodId matching ignores case.
	 */
	@JavascriptInterface
	public void postMsgToNative(String json) {
		UniSdkUtils.d(TAG, "postMsgToNative, json=" + json);
		try {
			JSONObject params = new JSONObject(json);
			String methodId = params.optString("methodId");
			JSONObject reqData = params.optJSONObject("reqData");
			String identifier = params.optString("identifier");
			JSONObject respJson = new JSONObject();
			if (ACTION_CLOSEWEBVIEW.equalsIgnoreCase(methodId)) {
				mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeWebview();
					}
				});
			} else if (ACTION_COPE2PASTEBOARD.equalsIgnoreCase(methodId)) {
				String copyText = reqData.optString("copyText");
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(TAG, copyText);
				clipboard.setPrimaryClip(clip);
				// The result reports whether the clipboard holds a primary clip after the set, not
				// a comparison with copyText.
				respJson.put("result", clipboard.hasPrimaryClip() ? "success" : "failed");
				onJsCallback(identifier, respJson.toString());
			} else if (ACTION_OPENBROWSER.equalsIgnoreCase(methodId)) {
				String webURL = reqData.optString("webURL");
				if (!webURL.startsWith("http://") && !webURL.startsWith("https://")) {
					webURL = "http://" + webURL;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
				mContext.startActivity(browserIntent);
			} else if (ACTION_SAVEWEBIMAGE.equalsIgnoreCase(methodId)) {
				mImageURL = reqData.optString("imageURL");
				mIdentifier = identifier;
				mTargetSdkVersion = getTargetSdkVersion(mContext);
				// A runtime storage permission is asked for only when both the device and the app
				// target are at least Android M; otherwise the save starts at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
					} else {
						saveWebImg(mIdentifier, mImageURL);
					}
				} else {
					saveWebImg(mIdentifier, mImageURL);
				}
			} else if (ACTION_SHAREMODULE.equalsIgnoreCase(methodId)) {

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread and calls window.UniSDKNativeCallback with the identifier and
	 * response as two quoted JS strings; if the webview has been closed meanwhile, the response is
	 * dropped.
	 */
	private void onJsCallback(final String identifier, final String respJSONString) {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (uniWv != null) {
					uniWv.evaluateJavascript("window.UniSDKNativeCallback", toJsString(identifier) + ", " + toJsString(respJSONString));
				}
			}
		});
	}

	/**
	 * JSONObject.quote escapes quotes, backslashes and control characters; U+2028 and U+2029 are
	 * valid inside JSON strings but end lines in older JavaScript, so they are escaped too.
	 */
	private static String toJsString(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	private void saveWebImg(final String identifier, final String url) {
		// Download and file writing run on a new thread to keep network and disk work off the UI
		// thread; a null or empty path becomes failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getRemoteBitmap(url);
				String path = saveImageToPhotos(mContext, bitmap);
				JSONObject respJSONString = new JSONObject();
				try {
					if (TextUtils.isEmpty(path)) {
						respJSONString.put("result", "failed");
					} else {
						respJSONString.put("result", "success");
					}
					onJsCallback(identifier, respJSONString.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns 0 when the package lookup fails, which makes saveWebImg skip the permission request.
	 */
	private static int getTargetSdkVersion(Context context) {
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdkVersion;
	}

	private String saveImageToPhotos(Context context, Bitmap bmp) {
		// download failed, nothing to save
		if (bmp == null) {
			return null;
		}
		// The folder is created one level deep under external storage; the file name is the
		// current time in milliseconds with a .jpg suffix.
		File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ngwebview");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Written as JPEG at quality 100 whatever format the source image had.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// MediaStore.insertImage adds the picture to the gallery, and the scan broadcast that
			// follows makes the saved file itself visible to media apps.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent);
		return file.getPath();
	}

	/**
	 * Returns null on a malformed URL, an I/O error, or data BitmapFactory cannot decode, which
	 * saveImageToPhotos then reports as a failure.
	 */
	private Bitmap getRemoteBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
