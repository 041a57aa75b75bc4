/*
 * Drives the first step of registering or recovering a password. The user enters a phone number
 * (when PowerbeatsApplication.isChina) or an email address (otherwise) and confirms it in a hint
 * dialog. A background SendSMS or SendEmail thread then posts its reply to the handler field. The
 * intent extra "code" sets the mode once in onCreate and is kept in the code field, which gates
 * the agreement check, is passed to the sender thread, and sets the "code" extra given to
 * RegisteredTestingActivity on success. check_identifier offers a Volley path that checks the
 * identifier and then asks Common.requre_sms_code for an SMS code, with request_sms_listener and
 * error_listener handling the result and sharing the dialog field with the click flow.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zendera.powerbeats.Common.Common;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.thread.SendEmail;
import com.zendera.powerbeats.thread.SendSMS;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 注册界面
 */
@SuppressLint({ "InflateParams", "SdCardPath" })
public class RegisterActivity extends Activity implements
		android.view.View.OnClickListener {
	private Button registered_loginbtn;// 注册和下一步的提交按钮
	private Button registered_back;// 返回按钮
	private TextView registered_user;// 选择的国家/地区
	private EditText registered_pass;// 输入的手机号或邮箱
	private TextView registered_checktxt;// 点击显示协议的文本
	// Hint dialog shared by the submit click, check_identifier and the Volley listeners; each flow
	// replaces it, and the listeners dismiss it if it is still showing.
	private BaseHintDialog dialog;
	private ImageView reg_image_delete;
	// Created in the confirm button's handler just before the sender thread starts, because
	// handleMessage dismisses it first thing without a null check.
	private LoadingDialog loadingDialog;
	private TextView tv_teg_title;// 界面名称文本

	private static final String Tag = "RegisterActivity";
	// Mode after onCreate: 0 for password retrieval (launched with extra 2015), 1 for
	// registration; it reaches the sender thread as the string "0" or "1".
	private int code;

	public static final String Registerpass = "pass";
	public static final String Registeruser = "user";
	public static final String RegisterState = "state";

	// Trimmed input and country text saved at submit time, later forwarded as the "phone" and
	// "state" extras to RegisteredTestingActivity.
	private String str_phone;
	private String str_state;

	// Tracks which agreement icon the link currently shows; each tap on the link flips it.
	private boolean registered_checktxt_state = false;
	// A registration submit only goes on once this is true; the agreement dialog's button sets it,
	// as does onCreate when PowerbeatsApplication.isChina is false.
	private boolean isConsent = false;
	// Request code for CountryActivity, matched in onActivityResult.
	public static final int REGISTERCOUNTRIES = 50;

	public static final int USEREMAILDOESEXIST = 1217;
	public static final int USERPHONENUMBERDOESEXIST = 1216;
	public static final int USERNAMEDOESEXIST = 1218;
	public static final int USERGOTSUCCESSFUL = 1211;
	public static final int REGISTERSUCCESS1 = 1235;
	public static final int REGISTERSUCCESS2 = 1236;
	public static final int SMSSUCCESS = 1237;

	public static final int MISSINGORERRORPARAMETERS = 1400;
	public static final int DBAPICONNECTIONFAIL = 1402;
	public static final int CERTSERVERFAIL = 1404;
	public static final int MSGSERVERFAIL = 1406;
	public static final int FAILTOVALIDATEPHONENUMBER = 1432;
	public static final int EMAILDOMAINCANNOTBERESOLVED = 1429;
	public static final int VALIDATIONCODENOTCORRECT = 1430;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registered);

		/*---------------------------setUncaughtExceptionHandler-------------------------------------------*/

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			// Replaces the process-wide default handler each time this activity is created. It
			// puts the SDK level, device model and stack trace into a mail-compose intent, then in
			// finally passes the crash to the handler kept in PowerbeatsApplication, so that
			// handler runs even if startActivity throws.
			@Override
			public void uncaughtException(Thread t, Throwable e) {

				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				String versionCode = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";

				String stacktrace = stringWriter.toString();
				// 1. address and subject
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);// 实例化意图，并设置action为ACTION_SENDTO
				// A mailto URI limits ACTION_SENDTO to apps that handle email.
				sendIntent.setData(Uri.parse("mailto:bug-reports@app.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
						+ versionCode + "Model is " + model + stacktrace);

				try {
					startActivity(sendIntent);// 启动与发送信息相关的程序
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(t, e);
				}
			}
		});

		// ------------------------setUncaughtExceptionHandler
		// end------------------------------------------

		addWidget();// 初始化组件
		/************************** 获取intent **************************/
		Intent intent = getIntent();

		// A missing extra reads as 0, which falls into registration mode.
		code = intent.getIntExtra("code", 0);
		Log.e("", "---code==" + code);
		// 2015 selects password retrieval: the agreement link is hidden, the button is relabelled,
		// and code becomes 0.
		if (code == 2015) {
			tv_teg_title.setText(R.string.retrieve_password);
			registered_checktxt.setVisibility(View.GONE);
			registered_loginbtn
					.setText(getString(R.string.findpassword_next));
			code = 0;
		} else {
			tv_teg_title.setText(getString(R.string.register));
			registered_checktxt.setVisibility(View.VISIBLE);
			code = 1;
		}
		// INVISIBLE keeps the link's space in the layout, unlike the GONE used in retrieval mode;
		// consent is granted here because the link can't be tapped.
		if (!PowerbeatsApplication.isChina) {
			registered_checktxt.setVisibility(View.INVISIBLE);
			isConsent = true;// 不显示协议时无需同意
		}

		Log.e("", "code==" + code);

	}

	/**
	 * 初始化组件
	 */
	public void addWidget() {
		tv_teg_title = (TextView) findViewById(R.id.reg_title);
		registered_back = (Button) findViewById(R.id.registered_back);
		registered_back.setOnClickListener(this);
		registered_loginbtn = (Button) findViewById(R.id.registered_loginbtn);
		registered_loginbtn.setOnClickListener(this);
		registered_checktxt = (TextView) findViewById(R.id.registered_checktxt);
		registered_checktxt.setOnClickListener(this);

		registered_user = (TextView) findViewById(R.id.select_state);
		registered_user.setOnClickListener(this);

		registered_pass = (EditText) findViewById(R.id.registered_pass);

		reg_image_delete = (ImageView) findViewById(R.id.reg_image_delete);
		reg_image_delete.setOnClickListener(this);
		registered_pass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Shows the clear button only while the field holds text, and hides it again once
				// the field is emptied.
				if (s.length() > 0) {
					reg_image_delete.setVisibility(View.VISIBLE);
				} else {
					reg_image_delete.setVisibility(View.GONE);
				}
			}
		});
		Log.e("", "----------------" + PowerbeatsApplication.isChina);
		// With the country row hidden, the confirm dialog shows only the email and registered_user
		// keeps its layout text.
		if (!PowerbeatsApplication.isChina) {
			findViewById(R.id.select_state_rel1).setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(final View v) {

		boolean check_email_phonenum = true;

		switch (v.getId()) {
		case R.id.registered_back:
			finish();
			break;
		case R.id.select_state:
			Intent intentR = new Intent(RegisterActivity.this,
					CountryActivity.class);
			RegisterActivity.this.startActivityForResult(intentR,
					REGISTERCOUNTRIES);
			break;
		case R.id.reg_image_delete:

			registered_pass.setText("");

			break;
		case R.id.registered_loginbtn:// 注册和下一步按钮的提交

			// Retrieval mode (code 0) skips the agreement; registration stops with a toast until
			// isConsent is true.
			if (code == 0 || isConsent) {
			} else {
				Toast.makeText(this, R.string.qingxiantongyizhuceshuoming,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// When CommonM.detect returns false, the else branch shows the no-internet toast
			// instead of validating.
			if (CommonM.detect(this)) {

				String country = registered_user.getText().toString()
						.trim();

				final String phoneOrEmail = registered_pass.getText().toString().trim();
				str_phone = phoneOrEmail;
				str_state = country;

				// In China mode the input must pass CommonM.isMobileNO and be exactly 11
				// characters, so a 10-digit entry is rejected; otherwise it must pass
				// CommonM.isEmail.
				if (PowerbeatsApplication.isChina) {
					check_email_phonenum = CommonM.isMobileNO(phoneOrEmail)
							&& phoneOrEmail.length() == 11;
				} else {
					check_email_phonenum = CommonM.isEmail(phoneOrEmail);
				}
				if (check_email_phonenum) {

					dialog = new BaseHintDialog(RegisterActivity.this);
					// The title is the country text, two spaces, then the input; outside China the
					// country is dropped and no top line is set.
					String phoneNameString = country + "  " + phoneOrEmail;
					if (!PowerbeatsApplication.isChina) {
						phoneNameString = phoneOrEmail;
					} else {
						dialog.setTextTop(getString(R.string.ok_phone_number));
					}

					dialog.setTitle(phoneNameString);
					dialog.setTextCenter(getString(R.string.from_phone_number));
					dialog.setNegativeButton(null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setPositiveButton(null, new View.OnClickListener() {

						@SuppressLint("ShowToast")
						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// Must exist before the thread starts, since the reply's handleMessage
							// dismisses it.
							loadingDialog = new LoadingDialog(RegisterActivity.this);
							if (PowerbeatsApplication.isChina) {
								// code + "" yields "0" for retrieval or "1" for registration; the
								// thread reports back through handler.
								new Thread(new SendSMS(phoneOrEmail, handler,
										code + "")).start();

							} else {
								new Thread(new SendEmail(phoneOrEmail, handler,
										code + "")).start();
							}

						}
					});

				} else {
					String toast_msg = getResources().getString(
							R.string.t_phone);
					CommonM.setToast(this, toast_msg);
				}

			} else {
				Toast.makeText(this,
						getResources().getString(R.string.nointenet),
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.registered_checktxt:
			// 选择协议dialog
			Drawable drawable = null;
			// Flips between the unchecked and checked agreement icons on each tap.
			if (registered_checktxt_state) {
				drawable = getResources().getDrawable(R.drawable.agreement);
				registered_checktxt_state = false;
			} else {

				drawable = getResources().getDrawable(R.drawable.agreement_s);
				registered_checktxt_state = true;
			}
			// setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
			// intrinsic minimum first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			registered_checktxt.setCompoundDrawables(drawable, null, null, null);
			// Every tap also opens the agreement dialog; only that dialog's button sets isConsent,
			// so flipping the icon alone grants nothing.
			addDialog();

			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGISTERCOUNTRIES:
			// Takes the "country" extra as the label text; with no data returned, the label keeps
			// its current text.
			if (data != null) {
				Bundle bundle = data.getExtras();
				String string = bundle.getString("country");
				registered_user.setText(string);
			}
			break;

		default:
			break;
		}

	}

	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.dismiss();

			if (msg.obj != null) {
				Log.e("", "----------" + msg.obj);
			}

			if (!msg.obj.equals("")) {
				JSONObject json = null;
				try {
					// The reply must be JSON with a "ret" field; "1" means the message was sent,
					// any other value shows the reply's "msg". Parse failures are only printed.
					json = new JSONObject(msg.obj.toString().trim());
					if (json.getString("ret").equals("1")) {

						int tag = 0;
						// Retrieval mode forwards 2015, the same marker this activity checks in
						// onCreate; registration forwards 0.
						if (code == 0) {
							tag = 2015;
						}
						startActivity(new Intent(RegisterActivity.this,
								RegisteredTestingActivity.class).putExtra(
								"phone", str_phone).putExtra("state", str_state)
								.putExtra("code", tag));
						// Finishing removes this screen, so back from the next screen doesn't
						// return here.
						finish();
					} else {
						Toast.makeText(RegisterActivity.this,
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
	 * 使用dialog
	 */
	public void addDialog() {

		View layout = LayoutInflater.from(this).inflate(
				R.layout.agreed_dialog, null);
		// This local dialog shadows the field of the same name, so the agreement dialog never
		// replaces the shared hint dialog.
		final Dialog dialog = new AlertDialog.Builder(this).create();
		Button agreed_btn = (Button) layout.findViewById(R.id.agreed_btn);
		agreed_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable = null;
				drawable = getResources().getDrawable(R.drawable.agreement_s);
				// Grants consent and forces the checked icon, whatever registered_checktxt_state
				// currently holds.
				RegisterActivity.this.isConsent = true;
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				registered_checktxt.setCompoundDrawables(drawable, null, null,
						null);
				dialog.dismiss();
			}
		});
		// setContentView comes after show because AlertDialog installs its own layout when first
		// shown, which would replace a view set earlier.
		dialog.show();
		dialog.setContentView(layout);
	}

	// Asks the server whether the identifier is usable, then requests an SMS code for str_phone,
	// so str_phone must already be set.
	private void check_identifier(String identifier) {
		Map<String, String> input_params = new HashMap<String, String>();
		input_params.put("identifier", identifier);

		String request_url = CommonURL.check_identifier;
		// The URL is the check endpoint, followed by the time and token parameters from Common,
		// then the identifier encoded by Common.GetUrlPara.
		request_url = request_url + Common.GetTimeAndAPITokenPara()
				+ Common.GetUrlPara(input_params);
		Log.d("", request_url);

		// A new Volley queue is built per call instead of reusing a shared one.
		RequestQueue queue = Volley.newRequestQueue(this);

		JsonObjectRequest reg_json_object_request = new JsonObjectRequest(
				Request.Method.GET, request_url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						System.out.println("response=" + response);
						try {
							// This local code is the response's "error" value and hides the mode
							// field of the same name.
							int code = response.getInt("error");
							if (code == 0) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								Common.requre_sms_code(RegisterActivity.this,
										request_sms_listener, error_listener,
										str_phone);

							} else {
								// 3201 shows a dialog whose positive button opens LoginActivity;
								// any other non-zero error toasts info.message from the response.
								if (code == 3201) {
									dialog = new BaseHintDialog(
											RegisterActivity.this);
									dialog.setTextTop(RegisterActivity.this
											.getString(R.string.reg_fail));

									dialog.setTextCenter(RegisterActivity.this
											.getString(R.string.reg_login));

									dialog.setNegativeButton(null,
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});

									dialog.setPositiveButton(null,
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.dismiss();
													Intent intent = new Intent(
															RegisterActivity.this,
															LoginActivity.class);
													RegisterActivity.this
															.startActivity(intent);
												}
											});
								} else {
									JSONObject info_json = response
											.getJSONObject("info");
									String message = info_json
											.getString("message");

									Toast toast = Toast.makeText(
											getApplicationContext(),
											message,
											Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures show the VolleyError text and close any showing
						// hint dialog.
						Toast toast = Toast.makeText(getApplicationContext(),
								error.toString(), Toast.LENGTH_SHORT);
						toast.show();
						System.out.println("sorry,Request Error.");

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				});

		queue.add(reg_json_object_request);
	}

	// An "error" of 0 opens RegisteredTestingActivity with code 2015 in every case, regardless of
	// the mode field; any other value shows a fixed toast.
	Response.Listener<JSONObject> request_sms_listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {

			System.out.println("response=" + response);
			try {
				int code = response.getInt("error");
				Log.d("", "code=" + code);
				if (code == 0) {

					Intent intent = new Intent(RegisterActivity.this,
							RegisteredTestingActivity.class);
					intent.putExtra("phone", str_phone);
					intent.putExtra("state", str_state);
					intent.putExtra("code", 2015);
					RegisterActivity.this.startActivity(intent);

				} else {

					Toast toast = Toast.makeText(RegisterActivity.this,
							"send sms error", Toast.LENGTH_SHORT);
					toast.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	};

	// Shared by the SMS request; shows the error's message text and closes any showing hint
	// dialog.
	Response.ErrorListener error_listener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast toast = Toast.makeText(RegisterActivity.this,
					error.getMessage(), Toast.LENGTH_SHORT);
			toast.show();
			System.out.println("sorry,Request Error.");

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	};

	// The analytics page start and event are paired with the page end in onPause, under the same
	// page name.
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("注册");
		MobclickAgent.onEvent(this, "注册");
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
		MobclickAgent.onPageEnd("注册");
	};
}
