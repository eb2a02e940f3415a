/*
 * Tests NgWebviewProxy end to end under Robolectric. setUp starts a local HTTP server that serves
 * a small PNG and an HTML page, and initialises SdkMgr with the SdkGoogleplay channel so the proxy
 * can reach the game's extend listener. Each test opens the dialog through open, then drives it
 * with JSON messages, bridge posts and URL loads. The tests check the scripts the proxy evaluates,
 * the calls it sends to the game, and the dialog's layout and closing.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.ui.UniWebView;
import com.netease.wxzc.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NgWebviewProxyTest.NgWebviewGallery.class)
public class NgWebviewProxyTest {
	/** The device's gallery: Robolectric's default graphics can't run the SDK's own insertImage(path). */
	@Implements(MediaStore.Images.Media.class)
	public static class NgWebviewGallery {
		@Implementation
		protected static String insertImage(ContentResolver cr, String path, String name, String description) throws IOException {
			new FileInputStream(path).close();
			return BitmapFactory.decodeFile(path) == null ? null : Uri.fromFile(new File(path)).toString();
		}
	}

	/**
	 * A comma-separated list of the schemes the web view intercepts instead of loading them;
	 * webViewCallbackRoutesMusicAndSchemes checks where each one goes.
	 */
	private static final String SCHEMES = "idvurl://,unisdk-jsbridge://";
	private HttpServer server;
	private String base;
	private Activity activity;
	private NgWebviewProxy proxy;
	private Dialog dialog;
	private UniWebView wv;
	private final List<String> extendCalls = new ArrayList<>();
	/**
	 * Holds back the /slow.png response until counted down, or for at most five seconds, so a
	 * download can still be running when the page closes.
	 */
	private final CountDownLatch slowImage = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				if (ex.getRequestURI().getPath().equals("/slow.png")) slowImage.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Any path ending in .png gets the 8x8 PNG made above; every other path gets a short
			// HTML page.
			byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : "<html>hi</html>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkMgr.init(activity, SdkGoogleplay.class.getName()).setPropStr("YY_GAMEID", "g77");
		SdkMgr.getInst().setExtendFuncListener(extendCalls::add);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The static mProxy is cleared first, so getInstance below starts from an empty field on every
	 * open, including a second open within one test.
	 */
	private void open(String sv, int x, int y, int w, int h, boolean nav) throws Exception {
		Field f = NgWebviewProxy.class.getDeclaredField("mProxy");
		f.setAccessible(true);
		f.set(null, null);
		proxy = NgWebviewProxy.getInstance();
		proxy.openWebView(activity, base + "page.html", sv, x, y, w, h, "extra-ua", nav, SCHEMES);
		dialog = ShadowDialog.getLatestDialog();
		wv = dialog.findViewById(R.id.uni_webview);
	}

	private ShadowWebView page() {
		return shadowOf(wv);
	}

	private int shown(int id) {
		return dialog.findViewById(id).getVisibility();
	}

	/**
	 * Closing goes through the main looper, so the looper runs for 100 ms before the test checks
	 * that the dialog is hidden and the web view destroyed.
	 */
	private void assertClosed() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(dialog.isShowing());
		assertTrue(page().wasDestroyCalled());
	}

	private String answerTo(String json) throws Exception {
		String before = page().getLastEvaluatedJavascript();
		proxy.postMsgToNative(json);
		return answerAfter(before);
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s, and idles the main looper each round so
	 * answers posted from other threads can run. The check is by identity, so any newly evaluated
	 * script String ends the wait, even one with the same text. On timeout the old script comes
	 * back and the caller's assertion fails.
	 */
	private String answerAfter(String before) throws Exception {
		for (int i = 0; i < 250 && page().getLastEvaluatedJavascript() == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page().getLastEvaluatedJavascript();
	}

	private static String saveMsg(String url) {
		return "{\"methodId\":\"saveWebImage\",\"identifier\":\"img\",\"reqData\":{\"imageURL\":\"" + url + "\"}}";
	}

	/**
	 * The script evaluated after a successful saveWebImage for identifier img; replacing success
	 * with failed gives the failure answer.
	 */
	private static final String SAVED = "window.UniSDKNativeCallback(\"img\", \"{\\\"result\\\":\\\"success\\\"}\")";

	@Test
	public void openWebViewShowsLayoutAndLoadsUrl() throws Exception {
		open("1.0", 0, 0, 0, 0, true);
		assertTrue(dialog.isShowing());
		assertEquals(base + "page.html", page().getLastLoadedUrl());
		assertEquals(View.VISIBLE, shown(R.id.top_navigation_bar));
		assertEquals(View.GONE, shown(R.id.right_navigation_bar));
		String ua = wv.getSettings().getUserAgentString();
		// The user agent joins the game id, appversion and scriptversion taken from "1.0", the SDK
		// channel, and the extra text passed to openWebView.
		for (String part : new String[]{"g77", "appversion/1.0", "scriptversion/1.0", SdkMgr.getInst().getChannel(), "extra-ua"}) {
			assertTrue(ua, ua.contains(part));
		}
		assertSame(proxy, page().getJavascriptInterface("AndroidJSBridge"));
	}

	@Test
	public void layoutFollowsOrientationNavFlagAndGivenWindow() throws Exception {
		// In landscape with the nav flag on, the right bar shows instead of the top bar; an empty
		// version string still reports scriptversion/1.0.
		RuntimeEnvironment.setQualifiers("+land");
		open("", 0, 0, 0, 0, true);
		assertEquals(View.VISIBLE, shown(R.id.right_navigation_bar));
		assertEquals(View.GONE, shown(R.id.top_navigation_bar));
		assertTrue(wv.getSettings().getUserAgentString().contains("scriptversion/1.0"));
		RuntimeEnvironment.setQualifiers("port");
		// The window is placed at 10,20 with width 100000 and height 50. The width is cut to what
		// fits to the right of x, for example 310 on a 320-pixel screen, and the height stays 50.
		// With nav off, no bar shows.
		open("2.0", 10, 20, 100000, 50, false);
		assertEquals(View.GONE, shown(R.id.right_navigation_bar));
		assertEquals(View.GONE, shown(R.id.top_navigation_bar));
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		int screenW = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(10, lp.x);
		assertEquals(20, lp.y);
		assertEquals(screenW - 10, lp.width);
		assertEquals(50, lp.height);
	}

	@Test
	public void pageMessagesCopyBrowseSaveAndClose() throws Exception {
		open("1.0", 0, 0, 0, 0, true);
		String copied = answerTo("{\"methodId\":\"copyToPasteboard\",\"identifier\":\"id1\",\"reqData\":{\"copyText\":\"hello\"}}");
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("window.UniSDKNativeCallback(\"id1\", \"{\\\"result\\\":\\\"success\\\"}\")", copied);

		proxy.postMsgToNative("{\"methodId\":\"openBrowser\",\"reqData\":{\"webURL\":\"example.org/x\"}}");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/x", browser.getDataString());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(SAVED, answerTo(saveMsg(base + "pic.png")));
		// The downloaded image is stored as one file in the ngwebview folder on external storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ngwebview").listFiles();
		assertEquals(1, saved.length);
		try (FileInputStream in = new FileInputStream(saved[0])) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}

		// The page closes while an image is still downloading: its answer comes after the web view is gone.
		proxy.postMsgToNative(saveMsg(base + "slow.png"));
		proxy.postMsgToNative("{\"methodId\":\"closeWebView\"}");
		assertClosed();
		slowImage.countDown();
		// Waits while the main looper has nothing queued, for up to 5 s, for the late answer to be
		// posted, then runs it. The answer must not fail even though the web view is gone, and the
		// slow image is still saved as a second file.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "ngwebview").listFiles().length);
	}

	@Test
	public void saveWebImageAsksPermissionFirstAndFailsOnUnreachableUrl() throws Exception {
		open("1.0", 0, 0, 0, 0, true);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String before = page().getLastEvaluatedJavascript();
		proxy.postMsgToNative(saveMsg(base + "pic.png"));
		// With the permission denied, the save waits for the permission request and evaluates no
		// script yet.
		assertSame(before, page().getLastEvaluatedJavascript());
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		// A grant result of 0, which is PERMISSION_GRANTED, resumes the pending save, and the save
		// then answers as usual.
		proxy.onRequestPermissionsResult(code, asked, new int[]{0});
		assertEquals(SAVED, answerAfter(before));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		server.stop(0);
		assertEquals(SAVED.replace("success", "failed"), answerTo(saveMsg(base + "pic.png")));
	}

	@Test
	public void buttonsCloseAndNavigate() throws Exception {
		open("1.0", 0, 0, 0, 0, true);
		page().pushEntryToHistory(base + "a.html");
		page().pushEntryToHistory(base + "b.html");
		dialog.findViewById(R.id.t_back).performClick();
		assertEquals(1, page().getGoBackInvocations());
		dialog.findViewById(R.id.t_forward).performClick();
		assertEquals(1, page().getGoForwardInvocations());
		dialog.findViewById(R.id.t_refresh).performClick();
		assertEquals(1, page().getReloadInvocations());
		dialog.findViewById(R.id.t_close).performClick();
		assertEquals("{\"methodId\":\"NGWebViewOpenURL\",\"func\":\"webview_close\"}", extendCalls.get(0));
		assertClosed();
	}

	@Test
	public void webViewCallbackRoutesMusicAndSchemes() throws Exception {
		open("1.0", 0, 0, 0, 0, true);
		((UniWebView.JsBridge) page().getJavascriptInterface(UniWebView.JS_BRIDGE)).postMessage("{\"func\":\"playGameMusic\",\"params\":\"bgm1\"}", "onMusic");
		page().getWebViewClient().shouldOverrideUrlLoading(wv, "idvurl://x");
		page().getWebViewClient().shouldOverrideUrlLoading(wv, "market://ignored");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, extendCalls.size());
		assertEquals("{\"methodId\":\"NGWebViewOpenURL\",\"func\":\"playGameMusic\",\"params\":\"bgm1\",\"callback\":\"onMusic\"}", extendCalls.get(0));
		assertEquals("{\"methodId\":\"NGWebViewOpenURL\",\"gameHandleURL\":\"idvurl:\\/\\/x\"}", extendCalls.get(1));
		assertTrue(dialog.isShowing());
		page().getWebViewClient().shouldOverrideUrlLoading(wv, "unisdk-jsbridge://msg/close?data=1");
		shadowOf(Looper.getMainLooper()).idle();
		assertClosed();
		open("1.0", 0, 0, 0, 0, true);
		page().getWebViewClient().shouldOverrideUrlLoading(wv, "unisdk-jsbridge://msg/close");
		shadowOf(Looper.getMainLooper()).idle();
		assertClosed();
	}
}
