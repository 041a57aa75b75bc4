/*
 * Second step of password recovery: it shows the masked phone number passed in the "phonenum"
 * extra, lets the user resend the SMS code after a 60-second countdown, and submits a six-digit
 * code for checking. The countdown runs on a java.util.Timer whose task lowers the shared
 * STARTTIME every second and posts message 1 to handler, which updates the resend button on the UI
 * thread. SendSMS and CheckSMSCodeThread run on background threads and report JSON replies with
 * "ret" and "msg" fields through resendHandler and checkCodeHandler. A correct code moves on to
 * FindpasswordLastActivity with the code and phone number.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.thread.CheckSMSCodeThread;
import com.zendera.powerbeats.thread.SendSMS;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：校验短信验证码
 * 
 */
public class FindpasswordNextActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "FindpasswordNextActivity";
	private EditText findpassword_next_edit;// 输入验证码
	private Button findpassword_next_resend;// 重新发送按钮
	private TextView findpassword_next_phone;// 显示手机号
	private Button findpassword_next_btn;// 下一步
	/**
	 * Static, so the count is shared by every instance of this activity; addWidget and the resend
	 * click reset it to 60 before each new countdown.
	 */
	private static int STARTTIME = 60;// 60秒
	private Timer timer = new Timer();// 重新发送倒计时
	private TimerTask task;
	private String phone = "";
	private static final int PERIODTIME = 1000;// 每秒减一

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		// Runs on the main thread, so the button can be changed here even though the tick comes
		// from the timer thread. With the count at 60, the first tick arrives after one second and
		// shows 59 followed by the resend text; when the count reaches 0 the timer is cancelled
		// and the button is re-enabled.
		public void handleMessage(Message msg) {
			switch (msg.what) { // 获取消息
			case 1:
				if (STARTTIME <= 0) {
					timer.cancel();
					findpassword_next_resend.setText(getResources().getString(
							R.string.Toresend));
					findpassword_next_resend.setEnabled(true);
				} else {
					findpassword_next_resend.setText(STARTTIME
							+ getResources().getString(R.string.resend));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.findpassword_next);
		// 设置默认未捕获异常处理器
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		PowerbeatsApplication.addActivity("FindpasswordNextActivity", this);
		addWidget();
	}

	private Handler checkCodeHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// A null or empty reply is ignored; otherwise a "ret" of "1" means the server accepted
			// the code.
			if (msg.obj != null && !msg.obj.equals("")) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString().trim());
					if (json.getString("ret").equals("1") == true) {
						startActivity(new Intent(FindpasswordNextActivity.this,
								FindpasswordLastActivity.class).putExtra("code",
								findpassword_next_edit.getText().toString()
										.trim()).putExtra("name", phone));
					} else {
						Toast.makeText(FindpasswordNextActivity.this,
								json.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
					// Re-enabled after both outcomes so the user can try again; onClick disabled
					// it to stop duplicate checks while the thread runs.
					findpassword_next_btn.setEnabled(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};

	// 重新发送验证码的结果: 失败时显示服务器的说明
	@SuppressLint("HandlerLeak")
	private Handler resendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.obj.toString().trim());
				// A successful resend shows nothing, because onClick has already restarted the
				// countdown.
				if (!json.getString("ret").equals("1"))
					Toast.makeText(FindpasswordNextActivity.this,
							json.getString("msg"), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the countdown so its task no longer posts to handler after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	private void addWidget() {
		Intent intent = getIntent();
		phone = intent.getStringExtra("phonenum");
		// Masks the middle four digits, e.g. 12345678901 becomes 123****8901; the number needs at
		// least 11 characters, which ForgotPasswordActivity checks before it starts this screen.
		String phonenum = phone.substring(0, 3) + "****"
				+ phone.substring(7, 11);
		findpassword_next_phone = (TextView) findViewById(R.id.findpassword_next_phone);
		findpassword_next_resend = (Button) findViewById(R.id.findpassword_next_resend);
		findpassword_next_btn = (Button) findViewById(R.id.findpassword_next_btn);
		findpassword_next_edit = (EditText) findViewById(R.id.findpassword_next_edit);

		// The resend button stays disabled until the first countdown finishes.
		findpassword_next_resend.setEnabled(false);
		findpassword_next_phone.setText(phonenum);
		findpassword_next_resend.setOnClickListener(this);
		findpassword_next_btn.setOnClickListener(this);
		STARTTIME = 60;
		newTask();// 定时器
	}

	public void newTask() {
		task = new TimerTask() {
			@Override
			public void run() {
				STARTTIME -= 1;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// First tick after 1000 ms, then one every PERIODTIME.
		timer.schedule(task, 1000, PERIODTIME);// 开启定时器
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findpassword_next_resend:
			findpassword_next_resend.setEnabled(false);
			// A new Timer is needed because the old one was cancelled when the countdown ended,
			// and a cancelled Timer cannot schedule tasks again.
			timer = new Timer();
			STARTTIME = 60;
			newTask();// 定时器
			new Thread(new SendSMS(phone, resendHandler, "0")).start();// 重新获取验证码
			break;
		case R.id.findpassword_next_btn:
			findpassword_next_btn.setEnabled(false);
			String edit = findpassword_next_edit.getText().toString().trim();
			// Only exactly six characters pass; on rejection the button is re-enabled at once,
			// since no thread will report back.
			if (edit.equals("") || edit.length() != 6) {// 验证码不对
				CommonM.setToast(FindpasswordNextActivity.this, getResources()
						.getString(R.string.t_code));
				findpassword_next_btn.setEnabled(true);
			} else {
				// 开启线程校验验证码
				new Thread(new CheckSMSCodeThread(phone, checkCodeHandler, Integer
						.parseInt(edit), "", 0)).start();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * onCreate registers this as the default handler for every thread. It builds a crash report
	 * from the SDK level, device model and stack trace and opens it as a mail draft through
	 * ACTION_SENDTO; the finally block still hands the exception to
	 * PowerbeatsApplication.defaultHandler if starting the mail activity throws.
	 */
	Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			StringWriter sw = new StringWriter();

			PrintWriter pw = new PrintWriter(sw);

			ex.printStackTrace(pw);

			String output = Build.VERSION.SDK_INT + "\n";

			output += "Model is " + Build.MODEL + "\n";

			output += sw.toString();

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

			sendIntent.setData(Uri.parse("mailto:reports@mail.example"));

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");

			sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "

			+ output);

			try {
				startActivity(sendIntent);
			} finally {
				// 交给系统原来的处理器结束进程
				if (PowerbeatsApplication.defaultHandler != null)
					PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
			}

		}
	};

}
