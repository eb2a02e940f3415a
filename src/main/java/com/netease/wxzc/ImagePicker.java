/*
 * Lets the user take or choose an image, optionally crop it square, and writes a small and a big
 * resized copy for native code. execute or executeEx first stores the target sizes and options in
 * fields, and then showDialog offers the camera, the library or cancel. The host activity must
 * forward its results to onActivityResult, which routes them by request code. Editable picks first
 * pass through a square crop into the cache file, and the final image reaches rescaleImage.
 * Outcomes are reported through NativeInterface.NativeOnPickResult with a PICK_ status code and,
 * on success, both file paths.
 */
package com.netease.wxzc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.netease.neox.NativeInterface;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;

class ImagePicker {
	/**
	 * Status codes passed as the first argument of NativeOnPickResult.
	 */
	static final int PICK_OK = 0;
	static final int PICK_FAIL = 1;
	static final int PICK_CANCEL = 2;
	static final int PICK_RESCALE_FAIL = 3;
	static final int PICK_SAVE_FAIL = 4;

	private Activity m_activity = null;
	/**
	 * Request code for the camera intent, compared first in onActivityResult before the crop
	 * library's codes.
	 */
	private int REQUEST_CAPTURE;
	/**
	 * The camera writes here; its existence after RESULT_OK is how a successful capture is
	 * detected.
	 */
	private File m_captureFile;
	/**
	 * Crop output in the app cache directory, reused by every pick.
	 */
	private File m_cropFile;
	private String m_pick_root;

	/**
	 * Set by executeEx. It makes rescaleImage derive the big size from m_max_length and honour
	 * m_output_format.
	 */
	private boolean m_ex_mode = false;
	private int m_small_w, m_small_h;
	/**
	 * In plain mode these come from execute; in ex mode rescaleImage overwrites them from the
	 * source size.
	 */
	private int m_big_w, m_big_h;
	private int m_max_length;
	private int m_output_format = 3;
	private int m_quality = 75;
	private boolean m_editable = false;

	public ImagePicker(Activity activity) {
		m_activity = activity;
		// The pick root is the NeoXRoot path stored in the neox_config preferences plus
		// /res/picked_img, and it is created if absent.
		m_pick_root = m_activity.getSharedPreferences(
				"neox_config",
				Context.MODE_PRIVATE
			).getString("NeoXRoot", null) + "/res/picked_img";
		File cDir = new File(m_pick_root);
		if (!cDir.exists()) {
			cDir.mkdirs();
		}
        if (!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
        }

		REQUEST_CAPTURE = Math.abs(this.hashCode());
		m_captureFile = new File(cDir, "neox_capture.jpg");
		m_cropFile = new File(m_activity.getCacheDir(), "cropped");
	}

	public boolean execute(int small_w, int small_h, int big_w, int big_h) {
		m_ex_mode = false;
		m_small_w = small_w;
		m_small_h = small_h;
		m_big_w = big_w;
		m_big_h = big_h;
		// Plain mode always writes PNG, which ignores the quality value, and always offers the
		// square crop.
		m_quality = 100;
		m_editable = true;
		showDialog();
		return true;
	}

	/**
	 * The big side is capped at max_length; output_format 2 gives JPEG, other values give PNG.
	 */
	public boolean executeEx(int small_w, int small_h, int max_length, int output_format, int quality, boolean editable) {
		m_ex_mode = true;
		m_small_w = small_w;
		m_small_h = small_h;
		m_max_length = max_length;
		m_output_format = output_format;
		m_quality = quality;
		m_editable = editable;
		showDialog();
		return true;
	}

	private void showDialog() {
		// Not cancelable, so the back key cannot dismiss the dialog and one of the three buttons
		// must be used.
		final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
			.setTitle(R.string.neox_pick_image)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(false)
			.setPositiveButton(R.string.neox_pick_from_camera,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri cUri = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							String fileUri = m_activity.getPackageName() + ".local.fileprovider";
							cUri = FileProvider.getUriForFile(m_activity, fileUri, m_captureFile);
						} else {
							cUri = Uri.fromFile(m_captureFile);
						}

						Intent cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cIntent.putExtra(MediaStore.EXTRA_OUTPUT, cUri);
						// The capture result comes back to onActivityResult under REQUEST_CAPTURE.
						m_activity.startActivityForResult(cIntent, REQUEST_CAPTURE);
					}
			}).setNeutralButton(R.string.neox_pick_from_library,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The gallery result is handled in onActivityResult under
						// Crop.REQUEST_PICK.
						Crop.pickImage(m_activity);
					}
			}).setNegativeButton(R.string.neox_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
					}
		    });

		// Leftover files are removed first, so the exists check in onActivityResult reflects only
		// the new capture. The dialog is shown on the UI thread.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (m_cropFile.exists()) {
		            m_cropFile.delete();
		        }
		        if (m_captureFile.exists()) {
		            m_captureFile.delete();
		        }
				builder.create().show();
			}
		});
	}

	private void rescaleImage(Uri pickUri) {
		FileOutputStream smallImageFos = null;
		FileOutputStream bigImageFos = null;
		try {
			Bitmap srcBitmap = MediaStore.Images.Media.getBitmap(
					m_activity.getContentResolver(), pickUri);
			int srcBitmapWidth = srcBitmap.getWidth();
			int srcBitmapHeight = srcBitmap.getHeight();
			// Output files are named from the hex hash code of the decoded bitmap.
			String uniqueSign = Integer.toHexString(srcBitmap.hashCode());

			// real output format
			String fileExt = "png";
			Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
			// JPEG is produced only in ex mode with format 2; every other case writes PNG.
			if (m_ex_mode && m_output_format == 2) {
				fileExt = "jpg";
				compressFormat = Bitmap.CompressFormat.JPEG;
			}
			// The longer side is capped and the other is scaled to keep the aspect ratio; for
			// example, a 4000x3000 source with max_length 1024 gives 1024x768.
			if (m_ex_mode) {
				if (srcBitmapWidth > srcBitmapHeight) {
					m_big_w = Math.min(m_max_length, srcBitmapWidth);
					m_big_h = srcBitmapHeight * m_big_w / srcBitmapWidth;
				} else {
					m_big_h = Math.min(m_max_length, srcBitmapHeight);
					m_big_w = srcBitmapWidth * m_big_h / srcBitmapHeight;
				}
			}

			File smallImageFile = new File(m_pick_root, uniqueSign + "_small." + fileExt);
			File bigImageFile = new File(m_pick_root, uniqueSign + "_big." + fileExt);

			int cropWidth = srcBitmapWidth, cropHeight = srcBitmapHeight;
			// Compares aspect ratios by cross-multiplying to avoid division. For a 400x300 source
			// and a 100x100 target, 100*400 < 100*300 is false, so cropWidth becomes 100*300/100 =
			// 300.
			if (m_small_h * srcBitmapWidth < m_small_w * srcBitmapHeight) {
				cropHeight = m_small_h * srcBitmapWidth / m_small_w;
			} else {
				cropWidth = m_small_w * srcBitmapHeight / m_small_h;
			}
			// Takes the centered region; in that example the x offset is (400-300)/2 = 50 and the
			// y offset is 0, and the 300x300 crop is then scaled to 100x100.
			Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap, (srcBitmapWidth - cropWidth) / 2, (srcBitmapHeight - cropHeight) / 2, cropWidth, cropHeight);
	    	Bitmap smallBitmap = Bitmap.createScaledBitmap(tempBitmap, m_small_w, m_small_h, true);
			smallImageFos = new FileOutputStream(smallImageFile);
			smallBitmap.compress(compressFormat, m_quality, smallImageFos);
			smallImageFos.close();

			cropWidth = srcBitmapWidth;
			cropHeight = srcBitmapHeight;
			// The same center crop is repeated for the big size, starting again from the full
			// source dimensions.
			if (m_big_h * srcBitmapWidth < m_big_w * srcBitmapHeight) {
				cropHeight = m_big_h * srcBitmapWidth / m_big_w;
			} else {
				cropWidth = m_big_w * srcBitmapHeight / m_big_h;
			}
			tempBitmap = Bitmap.createBitmap(srcBitmap, (srcBitmapWidth - cropWidth) / 2, (srcBitmapHeight - cropHeight) / 2, cropWidth, cropHeight);
	    	Bitmap bigBitmap = Bitmap.createScaledBitmap(tempBitmap, m_big_w, m_big_h, true);
	    	bigImageFos = new FileOutputStream(bigImageFile);
	    	bigBitmap.compress(compressFormat, m_quality, bigImageFos);

	    	NativeInterface.NativeOnPickResult(PICK_OK, smallImageFile.getAbsolutePath(), bigImageFile.getAbsolutePath());
		} catch (Exception ex) {
			// A failure in decoding, cropping, scaling or writing reports PICK_SAVE_FAIL with no
			// paths.
			NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
		}
		finally {
			try {
				if (smallImageFos != null) {
					smallImageFos.close();
				}
				if (bigImageFos != null) {
					bigImageFos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQUEST_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				if (m_captureFile.exists()) {
					// Without editing, the captured file goes straight to rescaleImage.
					if (!m_editable) {
						Uri pickUri = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							String fileUri = m_activity.getPackageName() + ".local.fileprovider";
							pickUri = FileProvider.getUriForFile(m_activity, fileUri, m_captureFile);
						} else {
							pickUri = Uri.fromFile(m_captureFile);
						}
						rescaleImage(pickUri);
					} else {
						Uri pickUri = null;
						Uri saveUri = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							String fileUri = m_activity.getPackageName() + ".local.fileprovider";
							pickUri = FileProvider.getUriForFile(m_activity, fileUri, m_captureFile);
							saveUri = FileProvider.getUriForFile(m_activity, fileUri, m_cropFile);
						} else {
							pickUri = Uri.fromFile(m_captureFile);
							saveUri = Uri.fromFile(m_cropFile);
						}
						// The square crop writes to m_cropFile, and its result returns under
						// Crop.REQUEST_CROP.
						new Crop(pickUri).output(saveUri).asSquare().start(m_activity);
					}
				} else {
					NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			}
			else {
				// Result codes other than OK and canceled count as a failed pick.
				NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
			}
		} else if (requestCode == Crop.REQUEST_PICK) {
			if (resultCode == Activity.RESULT_OK) {
				if (!m_editable) {
					// The gallery's content URI is rescaled directly.
					rescaleImage(result.getData());
				} else {
					new Crop(result.getData()).output(Uri.fromFile(m_cropFile)).asSquare().start(m_activity);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			} else {
				NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
			}
		} else if (requestCode == Crop.REQUEST_CROP) {
			if (resultCode == Activity.RESULT_OK) {
				// Crop.getOutput reads the cropped image's URI from the result intent.
				rescaleImage(Crop.getOutput(result));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			} else {
				// A crop that neither succeeds nor is canceled is reported as a save failure
				// rather than a pick failure.
				NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
			}
		}
	}
}
