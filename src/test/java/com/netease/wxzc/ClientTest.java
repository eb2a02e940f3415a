/*
 * Robolectric tests that launch the Client activity with a chosen total device memory and then
 * drive its image picker, advert tracker and scheduled-notice broadcast. Each test must call
 * launch first and keep the result in client, because choose, capture, crop and the pick helpers
 * all read that field. A pick is driven in three steps: click a button on the picker's alert
 * dialog, answer the activity it started with receiveResult, then read the outcome from the last
 * NativeInterface log line. In that line the second word is a result code, and the third and
 * fourth words are the paths of the small and big images.
 */
package com.netease.wxzc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClientTest.ShadowMedia.class)
public class ClientTest {
	/** Robolectric's legacy ImageDecoder ignores the stream; decode it as getBitmap did before API 29. */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			return BitmapFactory.decodeStream(resolver.openInputStream(uri));
		}
	}

	/**
	 * Set by launch at the start of each test; the helpers below dereference it, so none of them
	 * can run before launch.
	 */
	private Client client;

	private static Client launch(long totalMemMB) {
		// FileProvider caches its roots per authority; each test gets a new data dir.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Shifting a long left by 20 turns megabytes into bytes: 2048 gives 2147483648, which does
		// not fit in an int, so the parameter is a long.
		info.totalMem = totalMemMB << 20;
		Context app = RuntimeEnvironment.getApplication();
		// This has to happen before buildActivity, because the activity decides during setup
		// whether the device is good enough. The tests show it finishing at 512 MB and going on at
		// 2048 MB.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// setup drives the activity through create, start and resume, so its startup checks and
		// folder creation have already run when this returns.
		return Robolectric.buildActivity(Client.class).setup().get();
	}

	/**
	 * The first idle lets the dialog posted by execute appear, and the second runs the work of the
	 * click. The method returns the next activity started for a result, or null when the click
	 * started none, as Cancel does in pickFailuresAreReported.
	 */
	private ShadowActivity.IntentForResult choose(int button) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(client).getNextStartedActivityForResult();
	}

	private static void writeImage(File file, int w, int h) throws IOException {
		// The image is all black; only its size and format matter to the assertions.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private File capture() {
		// The camera output path; the test asserts that the content URI ending in
		// picked_img/neox_capture.jpg is the one handed to the camera for this file.
		return new File(client.getFilesDir(), "res/picked_img/neox_capture.jpg");
	}

	private String[] lastPick() {
		// Each pick reports its outcome under this tag. The newest entry belongs to the last pick,
		// and splitting it on spaces gives the words read by index in the tests.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeInterface");
		return logs.get(logs.size() - 1).msg.split(" ");
	}

	/** The last pick gave 0 with a 64x64 small image and a big one of the given size and format. */
	private void assertPicked(int bigW, int bigH, String format) throws IOException {
		String[] pick = lastPick();
		assertEquals("0", pick[1]);
		// Index 0 is the small image, always 64x64 in these tests; index 1 is the big image at the
		// size the caller expects.
		int[][] sizes = {{64, 64}, {bigW, bigH}};
		for (int i = 0; i < 2; i++) {
			try (ImageInputStream in = ImageIO.createImageInputStream(new File(pick[2 + i]))) {
				// Picking a reader by content rather than by file name means a wrong format is
				// caught even if the extension looks right. If no reader matches, next() throws
				// and the test fails.
				ImageReader reader = ImageIO.getImageReaders(in).next();
				reader.setInput(in);
				// Readers report names such as "JPEG", so the name is lower-cased before it is
				// compared with "jpeg" or "png".
				assertEquals(format, reader.getFormatName().toLowerCase());
				assertEquals(sizes[i][0], reader.getWidth(0));
				assertEquals(sizes[i][1], reader.getHeight(0));
			}
		}
	}

	/** Plays the square crop screen: writes a square into the picker's crop file, answers with its output. */
	private void crop(ShadowActivity.IntentForResult request) throws IOException {
		assertEquals(Crop.REQUEST_CROP, request.requestCode);
		assertEquals(1, request.intent.getIntExtra("aspect_x", 0));
		assertEquals(1, request.intent.getIntExtra("aspect_y", 0));
		// This plays the cropper writing its result: a 300x300 square, which the picker then
		// scales to the big size asked for, 256x256 in these tests.
		writeImage(new File(client.getCacheDir(), "cropped"), 300, 300);
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The answer repeats the EXTRA_OUTPUT URI that the request named, as a cropper reports
		// where it wrote.
		shadowOf(client).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
	}

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		client = launch(2048);
		assertFalse(client.isFinishing());
		assertNotNull(client.m_picker);
		assertNotNull(client.m_advert);
		// Startup records the app's files directory as NeoXRoot in the neox_config preferences.
		assertEquals(client.getFilesDir().getAbsolutePath(),
			client.getSharedPreferences("neox_config", Context.MODE_PRIVATE).getString("NeoXRoot", null));
		// Startup creates the picked_img folder in advance so the camera has somewhere to write.
		assertTrue(capture().getParentFile().isDirectory());
	}

	@Test
	public void incompatibleDeviceDoesNotGoOn() {
		client = launch(512);
		assertTrue(client.isFinishing());
		assertNull(client.m_picker);
		assertNull(client.m_advert);
	}

	@Test
	public void pickViaCamera() throws IOException {
		client = launch(2048);
		// Here the small image is 64x64 and the big side is capped at 1280. With the 2 the big
		// image comes back as JPEG, while the 3 in pickFromLibrary gives PNG. A 400x300 capture is
		// under the cap, so it keeps its size.
		client.m_picker.executeEx(64, 64, 1280, 2, 80, false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick an image", shadowOf(dialog).getTitle());
		ImageView icon = dialog.findViewById(android.R.id.icon);
		assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Library", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Camera", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		Intent camera = choose(AlertDialog.BUTTON_POSITIVE).intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The provider maps the picked_img path of this URI to the file that capture() returns.
		assertEquals("content://com.netease.wxzc.local.fileprovider/picked_img/neox_capture.jpg",
			camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// The test writes the file the camera app would have written. The result then carries null
		// data, and the picker reads its own output file.
		writeImage(capture(), 400, 300);
		shadowOf(client).receiveResult(camera, Activity.RESULT_OK, null);
		assertPicked(400, 300, "jpeg");
	}

	@Test
	public void pickViaCameraThroughCrop() throws IOException {
		client = launch(2048);
		// Unlike executeEx above, execute sends the image through a 1:1 crop. The 300x300 crop
		// comes back scaled to 256x256 and saved as PNG.
		client.m_picker.execute(64, 64, 256, 256);
		Intent camera = choose(AlertDialog.BUTTON_POSITIVE).intent;
		writeImage(capture(), 400, 300);
		shadowOf(client).receiveResult(camera, Activity.RESULT_OK, null);
		crop(shadowOf(client).getNextStartedActivityForResult());
		assertPicked(256, 256, "png");
	}

	@Test
	public void pickFromLibrary() throws IOException {
		client = launch(2048);
		File gallery = new File(client.getCacheDir(), "gallery.jpg");
		writeImage(gallery, 400, 300);
		// Serving the gallery file through the app's own FileProvider gives a content URI that the
		// resolver, and so ShadowMedia, can open.
		Uri image = FileProvider.getUriForFile(client, "com.netease.wxzc.local.fileprovider", gallery);

		client.m_picker.executeEx(64, 64, 1280, 2, 80, false);
		ShadowActivity.IntentForResult pick = choose(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Crop.REQUEST_PICK, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(client).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertPicked(400, 300, "jpeg");

		client.m_picker.execute(64, 64, 256, 256);
		pick = choose(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(client).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		crop(shadowOf(client).getNextStartedActivityForResult());
		assertPicked(256, 256, "png");

		// A PNG pick is capped at max_length too, not left at the last pick's big size.
		client.m_picker.executeEx(64, 64, 200, 3, 80, false);
		pick = choose(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(client).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		// The cap of 200 halves the 400x300 image: the scale is 200/400 = 0.5, which gives
		// 200x150.
		assertPicked(200, 150, "png");
	}

	@Test
	public void pickFailuresAreReported() throws IOException {
		client = launch(2048);
		client.m_picker.execute(64, 64, 256, 256);
		// Cancel starts no activity and reports code 2.
		assertNull(choose(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("2", lastPick()[1]);

		client.m_picker.execute(64, 64, 256, 256);
		// A camera that comes back canceled also reports 2.
		shadowOf(client).receiveResult(choose(AlertDialog.BUTTON_POSITIVE).intent, Activity.RESULT_CANCELED, null);
		assertEquals("2", lastPick()[1]);

		client.m_picker.execute(64, 64, 256, 256);
		// RESULT_OK with no capture file written yet in this test reports 1.
		shadowOf(client).receiveResult(choose(AlertDialog.BUTTON_POSITIVE).intent, Activity.RESULT_OK, null);
		assertEquals("1", lastPick()[1]);

		client.m_picker.execute(64, 64, 256, 256);
		Intent camera = choose(AlertDialog.BUTTON_POSITIVE).intent;
		writeImage(capture(), 400, 300);
		shadowOf(client).receiveResult(camera, Activity.RESULT_OK, null);
		// The crop request started after the capture is answered with Crop.RESULT_ERROR, which
		// reports 4.
		shadowOf(client).receiveResult(shadowOf(client).getNextStartedActivityForResult().intent, Crop.RESULT_ERROR, null);
		assertEquals("4", lastPick()[1]);
	}

	@Test
	public void advert() {
		client = launch(2048);
		client.m_advert.TrackEvent("purchase", "{\"gold\":10,\"vip\":true}");
		client.m_advert.TrackEvent("x", "not json");
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("AdvertMgr");
		// Only the valid call reaches AdvertMgr: its JSON arrives as a map, logged after the event
		// name and "appsflyer".
		assertEquals("trackEvent purchase appsflyer {gold=10, vip=true}", sent.get(sent.size() - 1).msg);
		// JSON that cannot be parsed is reported under the Advert tag instead of being sent.
		assertTrue(ShadowLog.getLogsForTag("Advert").get(0).msg.startsWith("Advert call neox fail"));
	}

	private void schedule(int id, String title, long now) {
		Notification notice = new Notification.Builder(client, "game")
			.setContentTitle(title).setSmallIcon(R.drawable.ic_launcher).build();
		// The broadcast is limited to this app's package. It carries the built notice, its id and
		// the time it counts as scheduled.
		client.sendBroadcast(new Intent("ScheduleNotice").setPackage(client.getPackageName())
			.putExtra("notice", notice).putExtra("id", id).putExtra("now", now));
		// Idling lets the receiver handle the broadcast before the caller checks what is shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Notification notice) {
		// A missing notification gives null, so assertNull can test ids that were never shown.
		return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void notices() {
		client = launch(2048);
		ShadowNotificationManager shown = shadowOf((NotificationManager) client.getSystemService(Context.NOTIFICATION_SERVICE));
		// One second in the past; before any cancel, notices stamped with this time are still
		// shown.
		long before = System.currentTimeMillis() - 1000;
		schedule(7, "first", before);
		schedule(7, "second", before);
		// Scheduling the same id twice replaces the first notice, so only one is shown, and it
		// carries the later title.
		assertEquals(1, shown.size());
		assertEquals("second", title(shown.getNotification(7)));

		client.cancelAllNotices();
		assertEquals(0, shown.size());
		// After cancelAllNotices, a notice stamped before the cancel is dropped, while one stamped
		// with the current time is shown.
		schedule(8, "stale", before);
		schedule(9, "fresh", System.currentTimeMillis());
		assertNull(shown.getNotification(8));
		assertEquals("fresh", title(shown.getNotification(9)));
	}
}
