/*
 * Edit screen for the user's nickname, weight and height. onCreate installs a crash handler for
 * the whole process, loads the three values from "i_user" and fills the fields through addWidget.
 * On commit, all three trimmed fields must be non-empty. If none of them differs from the stored
 * value, the screen just closes. Otherwise UpdateUserinfoThread is started on a new thread with
 * the values, the stored gender and a LoadingDialog, and this method does not finish the screen.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendera.powerbeats.thread.UpdateUserinfoThread;
import com.zendera.powerbeats.util.LoadingDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SettingChangeNicknameActivity extends Activity implements
		View.OnClickListener {
	private static final String Tag = "SettingChangeNicknameActivity";
	private Button setting_account_update_title_left_btn; // logo左键
	private Button btn_setting_user_nickname; // 昵称
	private Button btn_setting_user_weight; // 体重
	private Button btn_setting_user_height; // 身高
	private EditText et_setting_user_nickname; // 昵称
	private EditText et_setting_user_weight; // 体重
	private EditText et_setting_user_height; // 身高
	private SharedPreferences sp;
	private String nickname = ""; // 用户昵称
	private String weight = ""; // 体重
	private String height = ""; // 身高

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_account_change_nickname);
		// 未捕获异常时通过邮件发送错误报告
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bugs@support.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
						+ Build.VERSION.SDK_INT + "\n" + "Model is " + Build.MODEL + "\n"
						+ sw.toString());
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		// Missing values become "", and the loaded values serve as the baseline for the unchanged
		// test on commit.
		nickname = sp.getString("i_nickname", "");
		weight = sp.getString("i_weight", "");
		height = sp.getString("i_height", "");
		addWidget();
	}
	public void addWidget() {
		setting_account_update_title_left_btn = (Button) findViewById(R.id.setting_account_update_title_left_btn);
		setting_account_update_title_left_btn.setOnClickListener(this);
		btn_setting_user_nickname = (Button) findViewById(R.id.setting_account_update_commit);
		btn_setting_user_nickname.setOnClickListener(this);
		btn_setting_user_weight = (Button) findViewById(R.id.setting_account_update_btn_weight);
		btn_setting_user_weight.setOnClickListener(this);
		btn_setting_user_height = (Button) findViewById(R.id.setting_account_update_btn_height);
		btn_setting_user_height.setOnClickListener(this);
		et_setting_user_nickname = (EditText) findViewById(R.id.setting_account_update_edit);
		et_setting_user_nickname.setText(nickname);
		et_setting_user_weight = (EditText) findViewById(R.id.setting_account_update_et_weight);
		et_setting_user_weight.setText(weight);
		et_setting_user_height = (EditText) findViewById(R.id.setting_account_update_et_height);
		et_setting_user_height.setText(height);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_account_update_title_left_btn:
			finish();
			break;
		case R.id.setting_account_update_commit:
		// The commit button and the title's right button take the same path.
		case R.id.setting_account_update_title_right_btn:
			String strnickname = et_setting_user_nickname.getText().toString().trim();
			String strweight = et_setting_user_weight.getText().toString().trim();
			String strheight = et_setting_user_height.getText().toString().trim();
			if (strnickname.equals("") || strnickname == null ||
					strweight.equals("") || strweight == null ||
					strheight.equals("") || strheight == null) {
				Toast.makeText(this, R.string.edit_user_null, Toast.LENGTH_SHORT)
						.show();
			} else {
				LoadingDialog dialog = new LoadingDialog(this);
				// The input is compared after trimming, so adding only trailing spaces counts as
				// unchanged and just closes the screen.
				if(nickname.equals(strnickname) && weight.equals(strweight) && height.equals(strheight)){
					finish();
				}else {
					String gender = sp.getString("i_sex", "");
					// Arguments are passed as nickname, height, weight, then gender; gender is
					// read from the store and cannot be edited here.
					new Thread(new UpdateUserinfoThread(SettingChangeNicknameActivity.this, UpdateUserinfoThread.SETTINGUSERCODE, strnickname, strheight, strweight,gender,"", dialog)).start();
				}
			}
			break;
		}
	}
}
