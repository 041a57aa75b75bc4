/*
 * Shows the About screen: a title-less layout with a back button and a version label built as "V"
 * plus the version name from CommonM.getVersionName. onCreate wires the views, and the back click
 * finishes the activity. onResume and onPause report page start, page end and an event to the
 * MobclickAgent analytics, all under the same page name.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称与版本
 */
public class SettingAboutActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "SettingAboutActivity";
	private Button setting_about_back;
	private TextView setting_about_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_about);
		setting_about_back = (Button) findViewById(R.id.setting_about_back);
		setting_about_back.setOnClickListener(this);
		setting_about_version = (TextView) findViewById(R.id.setting_about_version);
		setting_about_version.setText("V" + CommonM.getVersionName(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_about_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("关于");
		MobclickAgent.onEvent(this, "关于");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("关于");
	}
}
