/*
 * Final step of a password reset. It reads the phone number and the checked code from the
 * launching Intent, checks the two password fields, and runs resetPasswordThread off the main
 * thread. The thread replies through handler, which re-enables the button. On success it finishes
 * the earlier reset screens and opens LoginActivity; otherwise it shows the server message. Umeng
 * page tracking runs in onResume and onPause.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.thread.resetPasswordThread;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码最后一步：设置新密码(users/reset_pwd)
 */
public class FindpasswordLastActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "FindpasswordLastActivity";
	private Button findpassword_last_back;
	private Button findpassword_last_btn;
	private EditText findpassword_last_password;
	private EditText findpassword_last_repassword;
	private String phone = ""; // 手机号
	private String code = ""; // 已校验的验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findpassword_last);
		// The "name" and "code" extras come from the previous step. code must be numeric text,
		// because onClick parses it to an int.
		phone = getIntent().getStringExtra("name");
		code = getIntent().getStringExtra("code");
		findpassword_last_back = (Button) findViewById(R.id.findpassword_last_back);
		findpassword_last_btn = (Button) findViewById(R.id.findpassword_last_btn);
		findpassword_last_password = (EditText) findViewById(R.id.findpassword_last_password);
		findpassword_last_repassword = (EditText) findViewById(R.id.findpassword_last_repassword);
		findpassword_last_back.setOnClickListener(this);
		findpassword_last_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findpassword_last_back:
			finish();
			break;
		case R.id.findpassword_last_btn:
			// Both fields are trimmed, so leading and trailing spaces are neither compared nor
			// sent.
			String password = findpassword_last_password.getText().toString().trim();
			String repassword = findpassword_last_repassword.getText().toString().trim();
			if (password.equals("") || repassword.equals("")) {
				CommonM.setToast(this, "请输入新密码");
			} else if (!password.equals(repassword)) {
				CommonM.setToast(this, getString(R.string.input_password_defferent));
			} else if (!CommonM.detect(this)) {
				CommonM.setToast(this, getString(R.string.nointenet));
			} else {
				// Disabled before the thread starts so that a second tap cannot send a second
				// request. The handler enables it again on every reply.
				findpassword_last_btn.setEnabled(false);
				new Thread(new resetPasswordThread(phone, handler, Integer
						.parseInt(code), password)).start();
			}
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findpassword_last_btn.setEnabled(true);
			// Null or blank reply text is treated as having no network.
			if (msg.obj == null || msg.obj.toString().trim().equals("")) {
				CommonM.setToast(FindpasswordLastActivity.this, getString(R.string.nointenet));
				return;
			}
			try {
				JSONObject json = new JSONObject(msg.obj.toString().trim());
				// optString turns a missing ret into "" instead of throwing, so only exactly "1"
				// counts as success.
				if (json.optString("ret").equals("1")) {
					CommonM.setToast(FindpasswordLastActivity.this, "密码已重置，请重新登录");
					// The keys must match the ones the earlier screens used with addActivity; a
					// key that is absent is ignored.
					PowerbeatsApplication.finishActivity("ForgotPasswordActivity");
					PowerbeatsApplication.finishActivity("FindpasswordNextActivity");
					startActivity(new Intent(FindpasswordLastActivity.this,
							LoginActivity.class));
					finish();
				} else {
					// getString throws when msg is missing, which falls into the catch below and
					// shows the generic failure toast.
					CommonM.setToast(FindpasswordLastActivity.this, json.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CommonM.setToast(FindpasswordLastActivity.this, getString(R.string.Change_the_password_failure));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The page name must match the one given to onPageEnd in onPause.
		MobclickAgent.onPageStart("设置新密码");
		MobclickAgent.onEvent(this, "设置新密码");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("设置新密码");
	}
}
