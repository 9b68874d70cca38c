package mike.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lnw.lnwshoplib.interfaces.BasicCall;

/**
 * Takes or picks the payment-slip image. The camera writes to a temp file in the cache folder
 * (request code 1888); a picked image (request code 2888) is copied there by setPic. Both are then
 * scaled down for upload. The paths given out are "file://" + absolute path, the form the upload
 * treats as a local file.
 */
public class CameraUtil {
	public static final int REQUEST_CAMERA = 1888;
	public static final int REQUEST_PICK = 2888;
	/** The longer side of an image to upload, in px. */
	private static final int MAX_SIDE = 1280;
	/** Launcher icon size for resizeBitmap, in px. */
	private static final int ICON_SIDE = 192;

	public static String mCurrentPhotoPath;
	public static Uri lastPickImagePath;
	public static String lastCacheFilePath;

	public static void dispatchTakePictureIntent(Activity act) {
		try {
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			File image = File.createTempFile("JPEG_" + stamp + "_", ".jpg", act.getCacheDir());
			mCurrentPhotoPath = "file://" + image.getAbsolutePath();
			Uri photoUri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", image);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			act.startActivityForResult(intent, REQUEST_CAMERA);
		} catch (IOException | ActivityNotFoundException e) {
			MikeUtils.mikeHandleError(e, "camera util : take picture fail");
		}
	}

	public static void dispatchPickPhotoIntent(Activity act) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			act.startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			MikeUtils.mikeHandleError(e, "camera util : pick picture fail");
		}
	}

	/**
	 * Scales the camera photo at mCurrentPhotoPath down in place. The scaled bitmap is also shown
	 * in preview and done is called, when they are given.
	 */
	public static void setPic(Activity act, ImageView preview, BasicCall done) {
		if (mCurrentPhotoPath == null) return;
		Bitmap bmp = scaleFile(new File(mCurrentPhotoPath.replace("file://", "")));
		if (bmp != null && preview != null) preview.setImageBitmap(bmp);
		if (done != null) done.CallBack();
	}

	/**
	 * Copies a picked image into a cache file, scales it down in place and sets lastCacheFilePath
	 * (left null when the copy fails).
	 */
	public static void setPic(InputStream in, Activity act) {
		lastCacheFilePath = null;
		try {
			// A new name each time, so an image loader never shows an earlier pick from its cache.
			File file = File.createTempFile("PICK_", ".jpg", act.getCacheDir());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			scaleFile(file);
			lastCacheFilePath = "file://" + file.getAbsolutePath();
		} catch (IOException e) {
			MikeUtils.mikeHandleError(e, "camera util : copy picked image fail");
		}
	}

	/** Shrinks a bitmap to fit a launcher icon, keeping its aspect ratio. */
	public static Bitmap resizeBitmap(Bitmap b) {
		float scale = Math.min(1f, (float) ICON_SIDE / Math.max(b.getWidth(), b.getHeight()));
		int w = Math.max(1, Math.round(b.getWidth() * scale));
		int h = Math.max(1, Math.round(b.getHeight() * scale));
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	/**
	 * Rewrites an image file as a JPEG whose longer side is at most MAX_SIDE. Returns the
	 * bitmap, or null when the file is not an image.
	 */
	private static Bitmap scaleFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bmp == null) return null;
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
		if (scale < 1f) {
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			MikeUtils.mikeHandleError(e, "camera util : save scaled image fail");
		}
		return bmp;
	}
}
