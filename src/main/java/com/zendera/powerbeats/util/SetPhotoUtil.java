/*
 * Launches the system crop activity for a square crop saved as a 300×300 PNG at a file URI, and
 * gets the result back through onActivityResult under a request code that tells the caller which
 * flow ran. One overload takes the output URI from the caller; the other picks the file itself and
 * records its path in the static imagePath for the result handler.
 */
package com.zendera.powerbeats.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * 调用系统裁剪图片
 */
public class SetPhotoUtil {

	// 最近一次裁剪结果的文件路径
	public static String imagePath = "";

	// ShowDialogActivity 的裁剪请求码(PHOTO_FOR_CROP)
	private static final int PHOTO_FOR_CROP = 3019;
	// CreateGroupActivity / GroupInfoActivity 的裁剪请求码(PHOTO_RESULT_THREE)
	private static final int PHOTO_RESULT_THREE = 3;

	/**
	 * 裁剪uri图片，结果写入outputUri，返回ShowDialogActivity(请求码3019)
	 */
	public static void doCrop(Activity activity, Uri uri, Uri outputUri) {
		start(activity, getCropIntent(uri, outputUri), PHOTO_FOR_CROP);
	}

	/**
	 * 裁剪uri图片，结果写入imagePath，返回调用者(请求码3)
	 */
	public static void doCrop(Activity activity, Uri uri) {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = Environment.getExternalStorageDirectory();
		} else {
			dir = activity.getFilesDir();
		}
		File file = new File(dir, "photo_crop.png");
		// The path is recorded before the crop starts, so it is set even when the user cancels or
		// no cropper exists, and its value alone does not show that the file was written.
		imagePath = file.getPath();
		start(activity, getCropIntent(uri, Uri.fromFile(file)), PHOTO_RESULT_THREE);
	}

	private static Intent getCropIntent(Uri uri, Uri outputUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		// With return-data false the cropper is asked not to put the bitmap in the result intent,
		// so the result is read from the output URI.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		return intent;
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// 没有可用的裁剪程序
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
