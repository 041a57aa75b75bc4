/*
 * Welcome screen whose enter button decides where to go next. Opened with the extra "first" set to
 * "set", it only closes. Otherwise it reads the i_user preferences. If the logged-in flag is set,
 * it starts a LoginThread on a new thread with the stored name and password, and LoginHandler
 * receives the result. If not, it opens LoginActivity and closes itself.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.zendera.powerbeats.handler.LoginHandler;
import com.zendera.powerbeats.thread.LoginThread;

/**
 * 启动页: 功能介绍; 已登录的用户重新登录后进入主界面, 否则进入登录
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		findViewById(R.id.welcome_enter).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 从设置里打开时只看介绍
		if ("set".equals(getIntent().getStringExtra("first"))) {
			finish();
			return;
		}
		SharedPreferences sp = getSharedPreferences("i_user", Activity.MODE_PRIVATE);
		if (sp.getBoolean("i_islogin", false)) {
			String user = sp.getString("i_username", "");
			String pass = sp.getString("i_password", "");
			new Thread(new LoginThread(user, pass, new LoginHandler(this, user,
					pass, null).loginHandler)).start();
		} else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
