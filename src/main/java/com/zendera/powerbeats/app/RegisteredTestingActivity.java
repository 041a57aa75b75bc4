/*
 * Screen for the second step of registering or resetting a password: the user enters a
 * six-character verification code and a new password twice. The activity then sends them to a
 * background checker thread, which checks by SMS when PowerbeatsApplication.isChina is true and by
 * email otherwise. The intent extras state, phone and code set what is shown and which mode the
 * checker runs in. A 119-second countdown keeps the resend label disabled; tapping it restarts the
 * countdown and asks SendSMS or SendEmail for a new code, whose reply goes to resendHandler.
 * Checker replies come back on handler, which maps result codes to toasts and, on success, starts
 * a LoginThread with the same phone and password.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.zendera.powerbeats.handler.LoginHandler;
import com.zendera.powerbeats.thread.CheckEmailRegister;
import com.zendera.powerbeats.thread.CheckSMSCodeThread;
import com.zendera.powerbeats.thread.LoginThread;
import com.zendera.powerbeats.thread.SendEmail;
import com.zendera.powerbeats.thread.SendSMS;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views, so onClick dispatches on the view id.
 */
public class RegisteredTestingActivity extends Activity implements
		View.OnClickListener {
	private int recLen = 120;
	private TextView tv_reg_testing_title;
	private TextView tv_phone;
	private TextView tv_auth_code;
	private EditText et_auth_code;
	private EditText et_pass_one;
	private EditText et_pass_two;
	private Button btn_back;
	private Button btn_submit;
	/**
	 * Label shown before the phone number in SMS mode, taken from the state intent extra.
	 */
	private String state;
	/**
	 * Phone number, or in email mode the address passed to SendEmail and CheckEmailRegister; also
	 * reused for the automatic login.
	 */
	private String phone;
	/**
	 * Holds the raw code extra only until onCreate replaces it with 0 or 1, the mode flag later
	 * passed to the checker threads.
	 */
	private int code;
	/** 此方法每间隔1是触发一次 */
	private CountDownTimer timer = new CountDownTimer(119000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks come once a second from 119 seconds down; for example 118400 ms left divides
			// to 118 and shows 118 followed by the resend suffix. Because of integer division, a
			// tick with under a second left shows the Toresend text instead.
			if (millisUntilFinished / 1000 == 0)
				tv_auth_code.setText(getString(R.string.Toresend));
			else
				tv_auth_code.setText(millisUntilFinished / 1000
						+ getString(R.string.resend));
		}

		@Override
		public void onFinish() {
			// Re-enables the resend label; onClick also calls this directly when the user submits.
			tv_auth_code.setEnabled(true);
			tv_auth_code.setText(R.string.resends);
		}
	};
	/**
	 * Progress dialog for a running checker thread; handler dismisses it on any reply, and a new
	 * one is created for the follow-up login.
	 */
	private LoadingDialog dialog;
	/**
	 * Password captured at submit so handler can log in with it once the server confirms the code.
	 */
	private String password;
	public static final int REGISTERCOUNTRIES = 50;;
	/**
	 * Server result codes that handler turns into specific toasts; the success branch tests for 1
	 * instead.
	 */
	public static final int USERGOTSUCCESSFUL = 1211;
	public static final int USEREMAILDOESEXIST = 1217;
	public static final int USERPHONENUMBERDOESEXIST = 1216;
	public static final int USERNAMEDOESEXIST = 1218;
	public static final int DBAPICONNECTIONFAIL = 1402;
	public static final int CERTSERVERFAIL = 1404;
	public static final int MSGSERVERFAIL = 1406;
	public static final int MISSINGORERRORPARAMETERS = 1400;
	public static final int EMAILDOMAINCANNOTBERESOLVED = 1429;
	public static final int VALIDATIONCODENOTCORRECT = 1430;
	public static final int FAILTOVALIDATEPHONENUMBER = 1432;
	public static final int REGISTERSUCCESS1 = 1235;
	public static final int REGISTERSUCCESS2 = 1236;
	public static final int SMSSUCCESS = 1237;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the main thread for checker-thread replies. A null or empty msg.obj is ignored,
		// and codes not listed below produce no message.
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.dismiss();
			if (msg.obj != null) {
				if (!msg.obj.equals("")) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						// This local code shadows the mode field of the same name; the field is
						// not changed here.
						int code;
						// Replies carry either ret or result; ret is used whenever it is present
						// and non-null.
						if (json.isNull("ret"))
							code = json.getInt("result");
						else
							code = json.getInt("ret");
						// 1 means success: a toast, then an automatic login with the same phone
						// and the password stored at submit.
						if (code == 1) {
							if (code != SMSSUCCESS) {
								CommonM.setToast(
										RegisteredTestingActivity.this,
										RegisteredTestingActivity.this
												.getResources()
												.getString(
														R.string.register_success_ok));
								// A fresh dialog is handed to LoginHandler because the previous
								// one was dismissed at the top of this method.
								dialog = new LoadingDialog(
										RegisteredTestingActivity.this);
								LoginThread loginThread = new LoginThread(
										phone,
										password,
										new LoginHandler(
												RegisteredTestingActivity.this,
												phone, password, dialog).loginHandler);
								new Thread(loginThread).start();
							}
						} else if (code == USERPHONENUMBERDOESEXIST) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.USERPHONENUMBERDOESEXIST));
						} else if (code == USEREMAILDOESEXIST) {
							CommonM.setToast(RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources().getString(
													R.string.USEREMAILDOESEXIST));
						} else if (code == USERNAMEDOESEXIST) {
							CommonM.setToast(RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources().getString(
													R.string.USERNAMEDOESEXIST));
						} else if (code == MISSINGORERRORPARAMETERS) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.MISSINGORERRORPARAMETERS));
						} else if (code == DBAPICONNECTIONFAIL) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.DBAPICONNECTIONFAIL));
						} else if (code == CERTSERVERFAIL) {
							CommonM.setToast(RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources().getString(
													R.string.CERTSERVERFAIL));
						} else if (code == MSGSERVERFAIL) {
							CommonM.setToast(RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources().getString(
													R.string.MSGSERVERFAIL));
						} else if (code == EMAILDOMAINCANNOTBERESOLVED) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.EMAILDOMAINCANNOTBERESOLVED));
						} else if (code == VALIDATIONCODENOTCORRECT) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.VALIDATIONCODENOTCORRECT));
						} else if (code == FAILTOVALIDATEPHONENUMBER) {
							CommonM.setToast(
									RegisteredTestingActivity.this,
									RegisteredTestingActivity.this
											.getResources()
											.getString(
													R.string.FAILTOVALIDATEPHONENUMBER));
						} else if (code == 0) {
							// Code 0 carries its own error text in msg, which is shown as is; if
							// msg is missing, the call throws and the exception is caught below.
							String msg_ = json.getString("msg");
							CommonM.setToast(RegisteredTestingActivity.this,
									msg_);
						}
					} catch (JSONException e1) {
						// Malformed JSON or a missing field only prints the stack trace; the
						// dialog is already dismissed by then.
						e1.printStackTrace();
					}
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
				// Only failures surface; a ret of 1 shows nothing, so the restarted countdown is
				// the only feedback.
				JSONObject json = new JSONObject(msg.obj.toString().trim());
				if (json.getInt("ret") != 1)
					CommonM.setToast(RegisteredTestingActivity.this, json.getString("msg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg_testing);
		// Installs a process-wide default handler for every thread as soon as this screen is
		// created. On a crash it opens a mail composer with the SDK level, device model and stack
		// trace, then passes the throwable on in a finally block, so that still happens even if
		// startActivity throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String version = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String stack = sw.toString();
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:bug-report@reports.example"));
				i.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				i.putExtra(Intent.EXTRA_TEXT, "Version code is " + version
						+ "Model is " + model + stack);
				try {
					startActivity(i);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		// A missing code extra defaults to 0, which takes the registration branch below.
		state = getIntent().getStringExtra("state");
		phone = getIntent().getStringExtra("phone");
		code = getIntent().getIntExtra("code", 0);
		initView();
		Log.e("", "code----" + code);
		// 2015 marks the set-password flow. The mode flag is then set by region: 2015 in China
		// gives 1 and 2015 elsewhere gives 0, while any other code gives 0 in China and 1
		// elsewhere. This flag is what CheckSMSCodeThread or CheckEmailRegister later receive.
		if (code == 2015) {
			tv_reg_testing_title.setText(R.string.set_password);
			if (PowerbeatsApplication.isChina)
				code = 1;
			else
				code = 0;
		} else {
			tv_reg_testing_title.setText(R.string.testing);
			if (PowerbeatsApplication.isChina)
				code = 0;
			else
				code = 1;

		}
		// Starts the countdown at once, matching the resend label that initView left disabled.
		timer.start();
		Log.e("", "-----code----" + code);
	}

	private void initView() {
		tv_reg_testing_title = (TextView) findViewById(R.id.reg_testing_title);
		tv_phone = (TextView) findViewById(R.id.reg_testing_phone);
		// The resend label doubles as the countdown display that timer updates.
		tv_auth_code = (TextView) findViewById(R.id.select_select_state);
		tv_auth_code.setOnClickListener(this);
		tv_auth_code.setEnabled(false);// 倒计时结束后才能重新发送
		et_auth_code = (EditText) findViewById(R.id.registered_auth_code);
		et_pass_one = (EditText) findViewById(R.id.registered_pass);
		et_pass_two = (EditText) findViewById(R.id.registered_testing_pass);
		btn_back = (Button) findViewById(R.id.registered_testing_back);
		btn_back.setOnClickListener(this);
		btn_submit = (Button) findViewById(R.id.registered_loginbtn);
		// In SMS mode the state value is shown before the number, separated by two spaces.
		if (PowerbeatsApplication.isChina) {
			tv_phone.setText(state + "  " + phone);
		} else {
			tv_phone.setText(phone);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops ticks that would otherwise keep writing to the label after the activity
		// is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registered_testing_back:
			finish();
			break;
		case R.id.select_select_state:
			// Disabling the label and cancelling before start resets any running count, so the
			// label cannot be tapped again for another 119 seconds.
			tv_auth_code.setEnabled(false);
			timer.cancel();
			timer.start();
			// 重新获取验证码: 注册"1", 找回密码"0"
			String regist = getIntent().getIntExtra("code", 0) == 2015 ? "0" : "1";
			if (PowerbeatsApplication.isChina)
				new Thread(new SendSMS(phone, resendHandler, regist)).start();
			else
				new Thread(new SendEmail(phone, resendHandler, regist)).start();
			break;
		case R.id.registered_loginbtn:
			// Submitting stops the countdown and, through onFinish, re-enables resend whether or
			// not the checks below pass.
			timer.cancel();
			timer.onFinish();// 倒计时停止, 可以重新发送
			String str_pass_one = et_pass_one.getText().toString().trim();
			String str_pass_two = et_pass_two.getText().toString().trim();
			String str_auth_code = et_auth_code.getText().toString().trim();
			// Stored before validation so the value is ready when handler starts the login.
			password = str_pass_one;
			// Checks run in order and stop at the first failure: empty code, code not six
			// characters, passwords that differ, and a first password shorter than six.
			if (str_auth_code == null || str_auth_code.equals("")) {
				Toast.makeText(this, R.string.yanzhengmabunengweikong,
						Toast.LENGTH_SHORT).show();
			} else {
				if (str_auth_code.length() != 6) {
					Toast.makeText(this, R.string.yanzhengmashujuguochang,
							Toast.LENGTH_SHORT).show();
				} else {
					// Parsed to int for the checker threads, so leading zeros are dropped; for
					// example 012345 becomes 12345.
					int i_auth_code = Integer.parseInt(str_auth_code);
					if (!str_pass_one.equals(str_pass_two)) {
						Toast.makeText(this, R.string.input_password_defferent,
								Toast.LENGTH_SHORT).show();
					} else {
						if (et_pass_one.equals("")
								|| et_pass_one.getText().length() < 6) {
							Toast.makeText(
									this,
									getResources().getString(
											R.string.t_password),
									Toast.LENGTH_SHORT).show();

						} else {
							Log.e("", "----code----" + code);
							// Assigned before the thread starts so handler finds this dialog to
							// dismiss.
							dialog = new LoadingDialog(this);
							// The checker receives the phone, the parsed code, the password and
							// the 0/1 mode flag from onCreate, and replies through handler.
							if (PowerbeatsApplication.isChina) {
								CheckSMSCodeThread checkSMSCodeThread = new CheckSMSCodeThread(
										phone, handler, i_auth_code,
										str_pass_one, code);
								new Thread(checkSMSCodeThread).start();
							} else {
								CheckEmailRegister emailRegister = new CheckEmailRegister(
										phone, handler, i_auth_code,
										str_pass_one, code);
								new Thread(emailRegister).start();
							}
						}
					}

				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the analytics session, starts the page and logs an event under the same name;
		// onPause ends the page under that name, so the two names must stay equal.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("注册和忘记密码");
		MobclickAgent.onEvent(this, "注册和忘记密码");
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("注册和忘记密码");
	};
}
