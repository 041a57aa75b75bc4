/*
 * Profile screen whose values live in the i_user preferences. Child screens write nickname, height
 * and weight there, so onResume rereads them through showInfo. A gender change is sent right away
 * with UpdateGenderThread and stored only after the server accepts it. A new photo waits as Base64
 * in strBitmap until Save, which passes everything to UpdateUserinfoThread in the mode chosen in
 * onCreate.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.thread.UpdateGenderThread;
import com.zendera.powerbeats.thread.UpdateUserinfoThread;
import com.zendera.powerbeats.util.BaseBitmapUtil;
import com.zendera.powerbeats.util.LoadingDialog;
import com.zendera.powerbeats.util.SetPhotoUtil;
import com.zendera.powerbeats.util.ShowDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息：头像、昵称、性别、身高、体重
 * 首次登录(还没有昵称)时保存后进入主界面
 */
public class SettingAccountActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "SettingAccountActivity";
	private static final int PHOTO_RESULT = 0;
	private Button setting_account_back;
	private Button setting_account_save;
	private ImageView setting_account_iv_photo;
	private TextView setting_account_tv_nickname;
	private TextView setting_account_tv_sex;
	private TextView setting_account_tv_height;
	private TextView setting_account_tv_weight;
	private SharedPreferences sp;
	/**
	 * Fixed once in onCreate. Adding a nickname on this visit does not switch the mode from
	 * first-time setup to editing.
	 */
	private int type; // LOGINUSERCODE:首次设置 SETTINGUSERCODE:修改
	private String sex = ""; // "1"男 "0"女
	/**
	 * Empty means no new photo this visit, and Save then falls back to the stored i_pic.
	 */
	private String strBitmap = ""; // 新头像(Base64)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_account);
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		type = "".equals(sp.getString("i_nickname", "")) ? UpdateUserinfoThread.LOGINUSERCODE
				: UpdateUserinfoThread.SETTINGUSERCODE;
		addWidget();
		// The photo is loaded only here, not in onResume; a later change shows only through
		// onActivityResult.
		showPhoto();
	}

	private void addWidget() {
		setting_account_back = (Button) findViewById(R.id.setting_account_back);
		setting_account_save = (Button) findViewById(R.id.setting_account_save);
		setting_account_iv_photo = (ImageView) findViewById(R.id.setting_account_iv_photo);
		setting_account_tv_nickname = (TextView) findViewById(R.id.setting_account_tv_nickname);
		setting_account_tv_sex = (TextView) findViewById(R.id.setting_account_tv_sex);
		setting_account_tv_height = (TextView) findViewById(R.id.setting_account_tv_height);
		setting_account_tv_weight = (TextView) findViewById(R.id.setting_account_tv_weight);
		setting_account_back.setOnClickListener(this);
		setting_account_save.setOnClickListener(this);
		findViewById(R.id.setting_account_rel_photo).setOnClickListener(this);
		findViewById(R.id.setting_account_rel_nickname).setOnClickListener(this);
		findViewById(R.id.setting_account_rel_sex).setOnClickListener(this);
		findViewById(R.id.setting_account_rel_height).setOnClickListener(this);
		findViewById(R.id.setting_account_rel_weight).setOnClickListener(this);
	}

	// 昵称/身高/体重由子页面保存到 i_user，回来时重新显示
	private void showInfo() {
		setting_account_tv_nickname.setText(sp.getString("i_nickname", ""));
		setting_account_tv_height.setText(sp.getString("i_height", ""));
		setting_account_tv_weight.setText(sp.getString("i_weight", ""));
		// sex is reloaded from storage on every resume, which drops any choice the server has not
		// confirmed.
		sex = sp.getString("i_sex", "");
		showSex();
	}

	private void showSex() {
		// Any value other than "1" or "0", including empty, shows blank.
		if ("1".equals(sex)) {
			setting_account_tv_sex.setText(getString(R.string.male));
		} else if ("0".equals(sex)) {
			setting_account_tv_sex.setText("女");
		} else {
			setting_account_tv_sex.setText("");
		}
	}

	private void showPhoto() {
		String pic_path = sp.getString("i_pic_path", "");
		String pic = sp.getString("i_pic", "");
		// A stored URL takes priority over the stored Base64 image. With neither, the layout's
		// default image stays.
		if (!"".equals(pic_path)) {
			PowerbeatsApplication.imageLoader.displayImage(pic_path,
					setting_account_iv_photo, PowerbeatsApplication.options);
		} else if (!"".equals(pic)) {
			Bitmap bitmap = BaseBitmapUtil.stringtoBitmap(pic);
			// A null result from decoding is skipped.
			if (bitmap != null) {
				setting_account_iv_photo.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_account_back:
			finish();
			break;
		case R.id.setting_account_rel_photo:
			// onActivityResult reads the picture from the file at SetPhotoUtil.imagePath on
			// RESULT_OK, and from ShowDialogActivity.photoBitmap in any other case.
			startActivityForResult(new Intent(this, ShowDialogActivity.class),
					PHOTO_RESULT);
			overridePendingTransition(R.anim.avtivity_open, 0);
			break;
		case R.id.setting_account_rel_nickname:
			startActivity(new Intent(this, SettingChangeNicknameActivity.class));
			break;
		case R.id.setting_account_rel_height:
			startActivity(new Intent(this, SettingHeightOrWeightActivity.class)
					.putExtra("WHTYPE", SettingHeightOrWeightActivity.SETTINGHEIGHT));
			break;
		case R.id.setting_account_rel_weight:
			startActivity(new Intent(this, SettingHeightOrWeightActivity.class)
					.putExtra("WHTYPE", SettingHeightOrWeightActivity.SETTINGWEIGHT));
			break;
		case R.id.setting_account_rel_sex:
			showSexDialog();
			break;
		case R.id.setting_account_save:
			String nickname = sp.getString("i_nickname", "");
			// The nickname is required, and it is read from storage, not from the TextView.
			if ("".equals(nickname)) {
				CommonM.setToast(this, getString(R.string.edit_user_null));
				return;
			}
			if (!CommonM.detect(this)) {
				CommonM.setToast(this, getString(R.string.nointenet));
				return;
			}
			// UpdateUserinfoThread 以本地化的"男"判断性别
			String gender = "1".equals(sex) ? getString(R.string.male) : "";
			String pic = "".equals(strBitmap) ? sp.getString("i_pic", "") : strBitmap;
			LoadingDialog dialog = new LoadingDialog(this);
			// The last argument tells the thread whether MainActivity.mBluetoothLeService is set.
			new Thread(new UpdateUserinfoThread(this, type, nickname,
					sp.getString("i_height", ""), sp.getString("i_weight", ""),
					gender, pic, dialog, MainActivity.mBluetoothLeService != null))
					.start();
			break;
		}
	}

	private void showSexDialog() {
		final String oldSex = sex;
		// oldSex lets Done skip the request when the choice did not change.
		final String[] chosen = { sex };// 点"完成"后才生效
		final ShowDialog dialog = new ShowDialog(this);
		if ("1".equals(sex)) {
			dialog.setMan();
		} else if ("0".equals(sex)) {
			dialog.setWoman();
		}
		dialog.setPositiveButton1(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chosen[0] = "1";
				dialog.setMan();
			}
		});
		dialog.setPositiveButton2(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chosen[0] = "0";
				dialog.setWoman();
			}
		});
		dialog.setPositiveButton3(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only a real change is sent. The field and the label update at once, while
				// storage waits for genderHandler.
				if (!"".equals(chosen[0]) && !chosen[0].equals(oldSex)) {
					sex = chosen[0];
					showSex();
					new Thread(new UpdateGenderThread(genderHandler, sp.getString(
							"i_uid", ""), sp.getString("token", ""), sex)).start();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler genderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null || "".equals(msg.obj.toString().trim())) {
				CommonM.setToast(SettingAccountActivity.this, getString(R.string.nointenet));
				return;
			}
			try {
				JSONObject json = new JSONObject(msg.obj.toString().trim());
				// getInt throws if ret is missing or not a number. The catch only logs, so the
				// stored sex stays unchanged.
				if (json.getInt("ret") == 1) {
					sp.edit().putString("i_sex", sex).commit();
				} else {
					CommonM.setToast(SettingAccountActivity.this, json.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHOTO_RESULT) {
			Bitmap bitmap = null;
			if (resultCode == RESULT_OK) {
				// The file path is used only when the picker returns RESULT_OK; any other result
				// falls back to the static bitmap.
				bitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath);
			} else if (ShowDialogActivity.photoBitmap != null) {
				bitmap = ShowDialogActivity.photoBitmap;
			}
			if (bitmap != null) {
				setting_account_iv_photo.setImageBitmap(bitmap);
				// The Base64 form waits in strBitmap until Save.
				strBitmap = BaseBitmapUtil.bitmaptoString(bitmap);
				// Cleared after use so that a later cancelled pick does not reuse this bitmap.
				ShowDialogActivity.photoBitmap = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first display and again on each return from a child screen, so their saved edits
		// appear.
		showInfo();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("个人信息");
		MobclickAgent.onEvent(this, "个人信息");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("个人信息");
	}
}
