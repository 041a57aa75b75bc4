/*
 * Sends the user's edited profile (nickname, height, weight, gender, optional picture) to the
 * update endpoint on a worker thread and handles the reply on the thread that built the object.
 * Both constructors store the values and then call setInfo, which reads the saved uid and token
 * and builds the request body once. run posts that body and hands the raw reply to handler. On
 * success the handler saves the profile to preferences, may write it to the BLE device, sends a
 * GET to a profile service and, for the login flow, opens MainActivity; any non-empty reply then
 * finishes the calling activity with result code 1.
 */
package com.zendera.powerbeats.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.BLEListening;
import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.SettingAccountActivity;
import com.zendera.powerbeats.app.ShowDialogActivity;
import com.zendera.powerbeats.util.HttpUtil;
import com.zendera.powerbeats.util.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserinfoThread implements Runnable {
	@SuppressWarnings("unused")
	private static final String Tag = "UpdateUserinfoThread";

	private int type;
	private String nickname;
	private String weight;
	private String height;
	private String gender;
	private String pic;
	private String uid;
	private Activity context;
	/**
	 * Values for type: LOGINUSERCODE selects the register URL and the MainActivity launch, and any
	 * other value selects the profile URL.
	 */
	public final static int LOGINUSERCODE = 141117;
	public final static int SETTINGUSERCODE = 141118;
	/**
	 * Request body built by setInfo during construction; it stays null if building the JSON threw.
	 */
	private String StrJson;
	private LoadingDialog dialog;
	private Boolean tag; // 为true时同时把用户信息写入设备
	/**
	 * Gender as sent and stored: 1 when gender equals the localized male string or "1", otherwise
	 * 0.
	 */
	private int sex;

	/**
	 * Same as the other constructor with tag false, so this form never writes the profile to the
	 * device.
	 */
	public UpdateUserinfoThread(Activity context, int type, String nickname,
			String height, String weight, String gender, String pic,
			LoadingDialog dialog) {
		Log.v("Tag", "UpdateUserinfoThread");
		this.type = type;
		this.context = context;
		this.nickname = nickname;
		this.height = height;
		this.weight = weight;
		this.gender = gender;
		this.dialog = dialog;
		this.pic = pic;
		this.tag = false;
		setInfo();
	}

	public UpdateUserinfoThread(Activity context, int type, String nickname,
			String height, String weight, String gender, String pic,
			LoadingDialog dialog, Boolean tag) {
		Log.v("Tag", "UpdateUserinfoThread");
		this.type = type;
		this.context = context;
		this.nickname = nickname;
		this.height = height;
		this.weight = weight;
		this.gender = gender;
		this.dialog = dialog;
		this.pic = pic;
		this.tag = tag;
		setInfo();
	}

	/**
	 * Needs context and the profile fields already set, which is why both constructors call it
	 * last. A missing uid or token becomes an empty string, and a null gender throws
	 * NullPointerException here.
	 */
	private void setInfo() {
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");

		// Example: gender "1" gives sex 1, while gender "0" or any label other than the male
		// string gives 0.
		sex = 0;
		String strSex = context.getResources().getString(R.string.male);
		if (gender.equals(strSex) || gender.equals("1")) {// 调用者也传 i_sex 的"1"
			sex = 1;// 0女，1男
		}
		try {
			JSONObject json = new JSONObject();
			json.put("nickname", nickname);
			json.put("height", height);
			json.put("weight", weight);
			json.put("gender", sex + "");// 0女，1男

			// pic is left out of data when null or empty, so the server then gets no pic key at
			// all.
			if (pic == null || "".equals(pic)) {

			} else {
				json.put("pic", pic);
			}

			// Envelope: uid and token at the top level, with the profile under "data".
			JSONObject Strjson = new JSONObject();

			Strjson.put("uid", uid);
			Strjson.put("token", token);
			Strjson.put("data", json);
			StrJson = Strjson.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.arg1 = this.type;
		mess.obj = HttpUtil.SendRequest(
				CommonURL.set_update, StrJson);
		// handler belongs to the Looper of the constructing thread, so the reply is processed
		// there and not on this worker.
		handler.sendMessage(mess);
		Looper.loop();
	}

	/**
	 * Created while the object is constructed, through the no-argument Handler constructor, so it
	 * binds to that thread's Looper; the Toasts, preference writes and startActivity below all run
	 * there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// A null or blank reply only dismisses the dialog and leaves the activity open.
			if (msg.obj != null) {
				if (!msg.obj.toString().trim().equals("")) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						int ret = json.getInt("ret");
						// ret 1 means the update was accepted; any other value shows the server's
						// msg text instead.
						if (ret == 1) {
							SharedPreferences sp = context
									.getSharedPreferences("i_user",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();

							editor.putString("i_nickname", nickname);
							editor.putString("i_height", height);
							editor.putString("i_weight", weight);
							editor.putString("i_sex", sex + "");
							editor.putString("i_pic", pic);
							editor.commit();

							ShowDialogActivity.photoBitmap = null;

							// Writing to the device needs the BLE service that MainActivity holds
							// in a static field; without it a hint Toast appears, and the server
							// update still counts as done.
							if (tag) {
								if (MainActivity.mBluetoothLeService != null) {
									BLEListening blelist = new BLEListening(
											MainActivity.mBluetoothLeService);
									// informationByte reads sp after the commit above, so the
									// bytes carry the values just saved.
									boolean ret1 = blelist
											.ChangeStepGauge(
													"00001892-0000-1000-8000-00805f9b34fb",
													"00002a97-0000-1000-8000-00805f9b34fb",
													CommandByte
															.informationByte(sp));
									if (ret1) {
										Log.e("", "----写入用户信息成功。");
									}
								} else {
									Toast
											.makeText(
													context,
													context
															.getResources()
															.getString(
																	R.string.update_user_hint_info),
													Toast.LENGTH_SHORT).show();
								}
							}

							// These URLs use the raw gender string rather than sex, so a caller
							// passing the localized label sends that label.
							if (type == LOGINUSERCODE) {
								String url = String
										.format(
												"%s/frontend/register/?c=%s&user_id=%s&height=%s&weight=%s&gender=%s&platform=android",
												CommonURL.SDCP_PATH,
												"YOUR_APP_ID", uid,
												height, weight, gender);

								// doGet is asynchronous and only logs its outcome, so this call
								// never changes the flow that follows.
								doGet(url, 1);

								context.startActivity(new Intent(context,
										MainActivity.class));
							} else {
								String url = String
										.format(
												"%s/frontend/profile/?c=%s&user_id=%s&height=%s&weight=%s&gender=%s",
												CommonURL.SDCP_PATH,
												"YOUR_APP_ID", uid,
												height, weight, gender);

								doGet(url, 1);
							}
							Toast
									.makeText(
											context,
											context
													.getResources()
													.getString(
															R.string.update_user_info_tip),
											Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, json.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Reached for every non-empty reply, whether success, error ret or unparseable
					// JSON; it returns nickname, weight and height to the caller with result code
					// 1 and closes it.
					Intent intent = new Intent(context,
							SettingAccountActivity.class);
					intent.putExtra("strnickanem", nickname);
					intent.putExtra("strweight", weight);
					intent.putExtra("strheight", height);
					context.setResult(1, intent);
					context.finish();
				}

			}
		}
	};

	private void doGet(String url, final int actionid) {
		HttpUtils http = new HttpUtils();
		// Sets the HTTP cache expiry to 10,000 ms (1000 * 10).
		http.configCurrentHttpCacheExpiry(1000 * 10);

		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					// Both callbacks only print to standard output; nothing is retried or shown to
					// the user.
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("url=" + url);
						System.out.println("statusCode="
								+ responseInfo.statusCode);
						System.out
								.println("response=" + responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("url=" + url);
						System.out.println("msg=" + msg);
						System.out.println("error=" + error.toString());
					}
				});
	}
}
