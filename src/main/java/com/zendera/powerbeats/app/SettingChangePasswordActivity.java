/*
 * Lets a signed-in user change the account password. Three text fields are read and checked
 * locally, a background ChangePasswordThread sends the request, and mHandler receives the server
 * reply on the main thread. CheckPWD and mHandler share the sp field: CheckPWD assigns it before
 * starting the thread, so the handler's later write of the new password finds it set. On success
 * the stored password is replaced and the screen closes.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.thread.ChangePasswordThread;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SettingChangePasswordActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "SettingChangeNicknameActivity";
	private EditText setting_account_password_confirm_password;
	private EditText setting_account_password_new_password;
	private EditText setting_account_password_old_password;
	private Button setting_account_password_title_left_btn;
	private Button setting_account_password_confirm;
	private SharedPreferences sp;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_account_change_password);
		// Installs a process-wide handler for uncaught exceptions each time this screen is
		// created, replacing whatever handler was set before. It stays in force after the screen
		// closes.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// 在uncaughtException()方法里得到异常信息并通过邮件发送
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				// The mail body is built from the SDK level, the device model and the full stack
				// trace. Each part ends in a newline so they read as separate lines.
				String phoneVersion = Build.VERSION.SDK_INT + "\n";
				String phoneMode = Build.MODEL + "\n";
				String error = sw.toString();
				
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:bug@vendor.example"));
				i.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				i.putExtra(Intent.EXTRA_TEXT, "Version code is " + phoneVersion
						+ "Model is " + phoneMode + error);
				try {
					// The finally block lets the handler saved in PowerbeatsApplication run even
					// if launching the mail app throws. If that field is null, the exception goes
					// no further.
					startActivity(i);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		// Views must be bound after setContentView, since findViewById searches the layout just
		// inflated.
		addWidget();
	}

	public void addWidget() {
		setting_account_password_title_left_btn = (Button) findViewById(R.id.setting_account_password_title_left_btn);
		setting_account_password_title_left_btn.setOnClickListener(this);
		setting_account_password_confirm = (Button) findViewById(R.id.setting_account_password_confirm);
		setting_account_password_confirm.setOnClickListener(this);
		setting_account_password_confirm_password = (EditText) findViewById(R.id.setting_account_password_confirm_password);
		setting_account_password_new_password = (EditText) findViewById(R.id.setting_account_password_new_password);
		setting_account_password_old_password = (EditText) findViewById(R.id.setting_account_password_old_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_account_password_title_left_btn:
			this.finish();
			break;
		case R.id.setting_account_password_confirm:
			// CheckPWD does all the work itself, including showing error toasts and starting the
			// request; its return value is not used here.
			if (CheckPWD()) {
			}
			break;
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and show toasts.
	 * msg.obj is read as a JSON string with an integer result field, where 1 means success and any
	 * other number means failure.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String result = msg.obj.toString();
				JSONObject json = new JSONObject(result);
				int resultCode = json.getInt("result");
				if (resultCode == 1) {
					// Re-reads the new password from the edit box rather than from the request, so
					// what gets stored is whatever the field holds when the reply arrives.
					String NewPWD = setting_account_password_new_password
							.getText().toString().trim();
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("i_password", NewPWD);
					// commit writes synchronously, so the stored password is updated before the
					// screen finishes.
					editor.commit();
					CommonM.setToast(SettingChangePasswordActivity.this,
							SettingChangePasswordActivity.this.getResources()
									.getString(R.string.Change_the_password_successfully));
					finish();
				} else {
					CommonM.setToast(SettingChangePasswordActivity.this,
							SettingChangePasswordActivity.this.getResources()
									.getString(R.string.Change_the_password_failure));
				}
			} catch (JSONException e) {
				// Malformed replies are only logged; no toast is shown and the screen stays open.
				e.printStackTrace();
			}
		};
	};

	/**
	 * 检查密码
	 * 
	 * @return
	 */
	public boolean CheckPWD() {
		boolean check = false;
		String OldPWD = setting_account_password_old_password.getText()
				.toString().trim();
		String NewPWD = setting_account_password_new_password.getText()
				.toString().trim();
		String ConfirmPWD = setting_account_password_confirm_password.getText()
				.toString().trim();
		// Assigns the shared field that mHandler uses later. The old password is compared with the
		// value saved under i_password, or with a fixed default string when none is stored.
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String savedPWD = sp.getString("i_password", "000000");

		// Checks run in this order: the new password's length, then new against confirmation, then
		// old against saved. For example, new "abc" fails at once, while new "abcdef" with
		// confirmation "abcdeg" fails the second check. All inputs are trimmed, so surrounding
		// spaces are not counted.
		if (NewPWD.length() < 6) {
			/** 新密码小于6位 */
			CommonM.setToast(this, getResources().getString(R.string.passwords_donot_match_short));
			return check;
		}
		if (NewPWD.equals(ConfirmPWD)) {

			/** 两次新密码输入一致 */
			if (savedPWD.equals(OldPWD)) {
				/** 旧密码一致 */
				SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
				String uid = sp.getString("i_uid", "");
				String token = sp.getString("token", "");
				// The request carries the stored uid and token (empty strings if absent) plus all
				// three entries; the reply comes back through mHandler.
				new Thread(new ChangePasswordThread(this.mHandler, uid, token,
						OldPWD, NewPWD, ConfirmPWD)).start();
				check = true;
			}

			else {
				/** 原密码不一致 */
				CommonM.setToast(this, getResources().getString(R.string.passwords_donot_match));
			}

		}

		else {
			/** 两次密码不一致 */
			CommonM.setToast(this, getResources().getString(R.string.two_passwords_donot_match));
		}
		return check;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing is paired: onPageStart here, onPageEnd in onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("修改密码");
		MobclickAgent.onEvent(this, "修改密码");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("修改密码");
	}
}
