/*
 * Collects a free-text feedback message, sends it on a background feedbackThread, and shows the
 * server's answer through handler on the main thread. Empty input is refused with a toast before
 * any thread starts. A reply whose ret field is "1" closes the screen.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.zendera.powerbeats.thread.feedbackThread;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFeedbackActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "SettingFeedbackActivity";
	private Button setting_feedback_back;
	private EditText setting_feedback_edit;
	private Button setting_feedback_btn;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_feedback);
		// Replaces the process-wide uncaught-exception handler each time this screen is created.
		// The report mail carries the SDK level, device model and stack trace, and the handler
		// saved in PowerbeatsApplication, if set, still runs afterwards.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// 在uncaughtException()方法里得到异常信息并通过邮件发送
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String phoneVersion = Build.VERSION.SDK_INT + "\n";
				String phoneMode = Build.MODEL + "\n";
				String error = sw.toString();
				
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:bug@vendor.example"));
				i.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				i.putExtra(Intent.EXTRA_TEXT, "Version code is " + phoneVersion
						+ "Model is " + phoneMode + error);
				try {
					startActivity(i);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});

		addWidget();
	}

	public void addWidget() {
		setting_feedback_back = (Button) findViewById(R.id.setting_feedback_back);
		setting_feedback_back.setOnClickListener(this);
		setting_feedback_edit = (EditText) findViewById(R.id.setting_feedback_edit);
		setting_feedback_btn = (Button) findViewById(R.id.setting_feedback_btn);
		setting_feedback_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_feedback_back:
			finish();
			break;

		case R.id.setting_feedback_btn:
			// The text is trimmed, so input of only spaces counts as empty and shows the
			// nofeedback toast.
			String content = setting_feedback_edit.getText().toString().trim();
			if (!content.equals("")) {
				// The thread gets the handler and this activity; its result arrives later in
				// handleMessage.
				new Thread(new feedbackThread(content, handler, this)).start();
			} else {
				Toast.makeText(this,
						this.getResources().getString(R.string.nofeedback),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj 为服务器返回的 JSON 字符串
			if (msg.obj == null || msg.obj.equals("")) {
				return;
			}

			try {
				JSONObject json = new JSONObject(msg.obj.toString().trim());
				// ret is read with getString, so both a numeric 1 and the text "1" match. Any
				// other value shows the server's msg text instead. A reply lacking ret or msg
				// throws JSONException, which is only logged.
				if (json.getString("ret").equals("1")) {
					Toast.makeText(SettingFeedbackActivity.this,
							R.string.setting_feed_tijiaook, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					Toast.makeText(SettingFeedbackActivity.this,
							json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing is paired with onPageEnd in onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("问题反馈");
		MobclickAgent.onEvent(this, "问题反馈");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("问题反馈");
	}
}
