/*
 * Presents a small translucent chooser to take a new photo with the camera or pick one from the
 * gallery, then passes the image to SetPhotoUtil.doCrop. Both paths crop into the same file,
 * photo.png under getPath(), held in imageUri. When a PHOTO_FOR_CROP result arrives, the file's
 * path is stored in SetPhotoUtil.imagePath and the result code is returned to the caller before
 * closing.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zendera.powerbeats.util.SetPhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

@SuppressLint("SdCardPath")
public class ShowDialogActivity extends Activity implements View.OnClickListener {

	public static Bitmap photoBitmap = null;

	private final int CAMERA_FOR_PHOTO = 3017;
	private final int PHOTO_FOR_PHOTO = 3018;
	private final int PHOTO_FOR_CROP = 3019;

	private Uri imageUri;
	private Button camera, photo, cancle;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// The assignment replaces every window flag with keep-screen-on rather than adding to
		// them; alpha 0.9 makes the chooser slightly see-through.
		wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		wl.alpha = 0.9f;
		window.setAttributes(wl);
		setContentView(R.layout.dialog_activity_photo);
		// Built once here, so the camera output, the crop source and the crop target all share
		// this one file.
		imageUri = Uri.parse("file://" + getPath() + "/photo.png");
		setupView();
		addListener();
	}

	/**
	 * Uses external storage when it is mounted, otherwise the device data directory. The
	 * PHOTO_FOR_CROP branch calls this again to rebuild the same path, so both uses must stay in
	 * step.
	 */
	private String getPath() {
		String path;
		boolean isMounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isMounted) {
			path = Environment.getExternalStorageDirectory().getPath();
		} else {
			path = Environment.getDataDirectory().getPath();
		}
		return path;
	}

	private void setupView() {
		camera = (Button) findViewById(R.id.user_dialog_creama);
		photo = (Button) findViewById(R.id.user_dialog_photo);
		cancle = (Button) findViewById(R.id.user_dialog_cancle);
	}

	private void addListener() {
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cancle.setOnClickListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.activity_out);
	}

	@Override
	public void onClick(View v) {
		// 相机
		switch (v.getId()) {
		case R.id.user_dialog_creama:
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the image into imageUri, which the CAMERA_FOR_PHOTO branch then
			// crops in place.
			it.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(it, CAMERA_FOR_PHOTO);
			break;
		// 照片
		case R.id.user_dialog_photo:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, PHOTO_FOR_PHOTO);
			break;
		// 退出
		case R.id.user_dialog_cancle:
			finish();
			break;
		}
	}

	/**
	 * 构造拍照意图（未启动）
	 */
	private void doTakePhoto() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "image.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	}

	/**
	 * activity跳转回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("", "返回参数==" + requestCode + "---------++" + resultCode + "---"
				+ imageUri + "----------");
		// Any non-OK result returns before super.onActivityResult is called.
		if (resultCode != RESULT_OK) {
			return;// 取消了拍照、选图或裁剪
		}
		switch (requestCode) {
		case CAMERA_FOR_PHOTO:
			SetPhotoUtil.doCrop(this, imageUri, imageUri);
			break;

		case PHOTO_FOR_PHOTO:
			// A gallery pick supplies its own content URI in data; the crop still writes to
			// imageUri.
			SetPhotoUtil.doCrop(this, data.getData(), imageUri);
			break;

		case PHOTO_FOR_CROP:
			SetPhotoUtil.imagePath = getPath() + "/photo.png";
			// resultCode is always RESULT_OK here, since every other code returned above.
			setResult(resultCode);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("设置照片");
		MobclickAgent.onEvent(this, "设置照片");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("设置照片");
	}
}
