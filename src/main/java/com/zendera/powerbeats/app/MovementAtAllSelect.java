/*
 * Lets the user type a custom distance and hands it back to the calling screen. On confirm,
 * non-empty trimmed input is returned with a kilometre suffix under the "strData" extra and result
 * code 1, and the screen closes; empty input only shows a toast. Page start and end events are
 * sent to analytics in onResume and onPause.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class MovementAtAllSelect extends Activity implements View.OnClickListener {

	private Button btn_back;// 返回按钮
	private TextView tv_finish;// 完成按钮
	private EditText et_input;// 输入框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movement_at_all);
		initView();
		addListener();
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.at_all_title_left_btn);
		tv_finish = (TextView) findViewById(R.id.at_all_title_right_btn);
		et_input = (EditText) findViewById(R.id.et_take_exercise);
	}

	private void addListener() {
		btn_back.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.at_all_title_left_btn:
			finish();
			break;
		case R.id.at_all_title_right_btn:
			// 将输入的里程返回给上一界面
			String strData = et_input.getText().toString().trim();
			// toString never returns null, so only the empty check can decide the branch;
			// whitespace-only input counts as empty after trim.
			if (strData != null && !strData.equals("")) {
				Intent intent = new Intent(MovementAtAllSelect.this,
						MovementSelectType.class);
				// The unit suffix is appended here, so the caller receives text such as "10公里".
				intent.putExtra("strData", strData + "公里");
				// Callers must check for result code 1; backing out through the back button
				// returns no result data.
				this.setResult(1, intent);
				finish();

			} else {
				Toast.makeText(MovementAtAllSelect.this, "请输入要定义的里程", Toast.LENGTH_SHORT).show();
				return;
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The page name must match the one passed to onPageEnd in onPause for the page timing to
		// pair up.
		MobclickAgent.onPageStart("自定义选择公里数");
		MobclickAgent.onEvent(this, "自定义选择公里数");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("自定义选择公里数");
	}
}
