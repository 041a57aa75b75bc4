/*
 * Renders the activity's whole decor view into an ARGB_8888 bitmap and writes it as a PNG to a
 * fixed file, preferring app-specific external storage and falling back to internal files, so the
 * returned path can be handed to a share step.
 */
package com.zendera.powerbeats.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截取当前界面并保存为PNG(分享用)
 */
public class SaveBitmapUtil {

	/**
	 * 截取activity的整个窗口，保存后返回文件路径；失败返回null
	 */
	public static String getandSaveCurrentImage(Activity activity) {
		View decorview = activity.getWindow().getDecorView();
		int width = decorview.getWidth();
		int height = decorview.getHeight();
		// Before the first layout pass the decor view measures 0×0, and createBitmap rejects zero
		// sizes, so this returns null instead.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decorview.draw(new Canvas(bitmap));

		// 分享的图片需要其他应用能读到，优先放在外部存储
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = activity.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = activity.getFilesDir();
		}
		// The name is fixed, so each capture overwrites the previous one.
		File file = new File(dir, "ScreenImage/Screen_share.png");
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			bitmap.recycle();
			return null;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bitmap.recycle();
		}
	}
}
