/*
 * First step of password recovery: the user enters a phone number, can pick a country in
 * CountryActivity, and asks for an SMS code. On a click the send button is disabled, network
 * access and the number format are checked through CommonM, and SendSMS runs on a background
 * thread that answers handler with JSON. A "ret" of "1" opens FindpasswordNextActivity with the
 * number under PHONENUM; any other reply shows the server's "msg". crashHandler mails crash
 * details and then defers to the application's saved default handler.
 */
package com.zendera.powerbeats.app;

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

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.thread.SendSMS;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码Activity
 */
public class ForgotPasswordActivity extends Activity implements
		View.OnClickListener {

	private static final String Tag = "ForgotPasswordActivity";
	private Button findpassword_countries;// 选择国家
	private Button findpassword_back;// 取消
	private Button findpassword_btn;// 找回密码
	private EditText findpassword_phone;// 手机号码
	/**
	 * The same key FindpasswordNextActivity reads to get the number.
	 */
	public static final String PHONENUM = "phonenum";// 手机号参数键

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.findpassword);
		// 设置默认未捕获异常处理器
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		PowerbeatsApplication.addActivity("ForgotPasswordActivity", this);
		addWidget();
	}

	private void addWidget() {
		findpassword_back = (Button) findViewById(R.id.findpassword_back);
		findpassword_countries = (Button) findViewById(R.id.findpassword_countries);
		findpassword_btn = (Button) findViewById(R.id.findpassword_btn);
		findpassword_phone = (EditText) findViewById(R.id.findpassword_phone);
		findpassword_countries.setOnClickListener(this);
		findpassword_btn.setOnClickListener(this);
		findpassword_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findpassword_back:
			finish();
			break;
		case R.id.findpassword_countries:
			// The request code is shared with RegisterActivity, so onActivityResult matches it
			// against RegisterActivity.REGISTERCOUNTRIES.
			startActivityForResult(
					new Intent(ForgotPasswordActivity.this,
							CountryActivity.class), RegisterActivity.REGISTERCOUNTRIES);
			break;
		case R.id.findpassword_btn:// 找回密码
			// Disabled to block repeated sends; each rejecting branch below re-enables it, and
			// handler re-enables it once the reply arrives.
			findpassword_btn.setEnabled(false);
			String strPhonenum = findpassword_phone.getText().toString().trim();
			if (!CommonM.detect(this)) {// 判断有么有网络
				Toast.makeText(
						ForgotPasswordActivity.this,
						getResources().getString(R.string.nointenet),
						Toast.LENGTH_SHORT).show();
				findpassword_btn.setEnabled(true);
			} else {
				// Both checks must pass: CommonM.isMobileNO and a length of exactly 11, which
				// FindpasswordNextActivity relies on when it masks the middle digits.
				if (!CommonM.isMobileNO(strPhonenum)
						|| strPhonenum.length() != 11) {
					CommonM
							.setToast(
									ForgotPasswordActivity.this,
									getResources().getString(R.string.t_phone));
					findpassword_btn.setEnabled(true);
				} else {
					// 开启线程发送短信
					new Thread(new SendSMS(strPhonenum, handler, "0")).start();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RegisterActivity.REGISTERCOUNTRIES:// 选择国家
			// data is null when the country screen closes without a result, and then the button
			// label stays as it was.
			if (data != null) {
				String country = data.getExtras().getString("country");
				findpassword_countries.setText(country);
			}
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread; a null or empty reply is dropped.
			if (msg.obj != null && !msg.obj.equals("")) {
				try {
					// Re-enabled before parsing so the user can retry whichever way the reply
					// turns out.
					findpassword_btn.setEnabled(true);
					JSONObject json = new JSONObject(msg.obj.toString().trim());
					if (json.getString("ret").equals("1") == true) {

						startActivity(new Intent(ForgotPasswordActivity.this,
								FindpasswordNextActivity.class).putExtra(
								PHONENUM, findpassword_phone.getText()
										.toString().trim()));
					} else {
						Toast.makeText(ForgotPasswordActivity.this,
								json.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
	/**
	 * The same report as in FindpasswordNextActivity: SDK level, model and stack trace go into a
	 * mail draft, and the finally block passes the exception on to
	 * PowerbeatsApplication.defaultHandler even if no mail app can be started.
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
