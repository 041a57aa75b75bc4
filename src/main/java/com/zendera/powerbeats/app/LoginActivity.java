/*
 * Login screen. It checks that both fields are non-empty and that a network is available, then
 * shows a loading dialog and runs LoginThread on a new thread. LoginHandler is given the
 * credentials and the dialog to handle the result. The other buttons open registration or password
 * recovery.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.handler.LoginHandler;
import com.zendera.powerbeats.thread.LoginThread;
import com.zendera.powerbeats.util.LoadingDialog;

/**
 * 登录: 用户名与密码, 去注册或找回密码
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText et_username, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		et_username = (EditText) findViewById(R.id.login_username);
		et_password = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forgot).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Both fields are trimmed, so whitespace-only input counts as empty, and outer spaces
			// are never sent.
			String user = et_username.getText().toString().trim();
			String pass = et_password.getText().toString().trim();
			if (user.equals("") || pass.equals("")) {
				CommonM.setToast(this, getString(R.string.login_empty));
				return;
			}
			// Checked before any dialog is created, so an offline tap leaves nothing to dismiss.
			if (!CommonM.detect(this)) {
				CommonM.setToast(this, getString(R.string.login_failure));
				return;
			}
			LoadingDialog dialog = new LoadingDialog(this);
			dialog.show();
			// The dialog goes to LoginHandler, so this method never dismisses it itself.
			new Thread(new LoginThread(user, pass, new LoginHandler(this, user,
					pass, dialog).loginHandler)).start();
			break;
		case R.id.login_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.login_forgot:
			// 手机用短信找回, 否则用邮箱
			if (PowerbeatsApplication.isChina) {
				startActivity(new Intent(this, ForgotPasswordActivity.class));
			} else {
				startActivity(new Intent(this, RegisterActivity.class).putExtra("code", 2015));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
