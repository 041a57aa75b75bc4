/*
 * Builds the settings screen inside a container owned by the host activity and binds each row to
 * one click handler. On construction it asks a server whether a newer app build exists, only when
 * PowerbeatsApplication.isChina is set, and whether newer firmware exists, only when
 * MainActivity.connectState is set. The asynchronous replies write int_android_new, android_uri
 * and fw_uri and hide the red-dot indicators. onClick later reads int_android_new and android_uri
 * to decide whether to offer an app download. exitDialog clears the stored "i_user" preferences,
 * unregisters the receiver passed to the constructor and finishes the activity.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.SettingAboutActivity;
import com.zendera.powerbeats.app.SettingFeedbackActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.play.UpdateManager;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.DialogSelectUtil;
import com.zendera.powerbeats.util.LoadingDialog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class Setting implements OnClickListener, OnCheckedChangeListener {
	private View SetView;
	private Activity SetContext;
	private ServiceConnection mServiceConnection;
	private BroadcastReceiver receiver;
	private LinearLayout SetLinear;
	private RelativeLayout rel_set_type, rel_set_message, rel_set_voice,
			rel_set_about, rel_set_feedback, rel_set_pinlv,
			rel_set_introduce, rel_set_fw_update, rel_set_app_update;
	private TextView tv_set_pinlv, tv_set_type, tv_newapp, textview_version,
			tv_banben;
	private String curversion = "";
	private CheckBox btn_on_off;
	private BaseHintDialog dialog;
	private Button setting_start_exit;
	/**
	 * fw_uri is set to "8" when the firmware reply reports no newer build, and to the reply's
	 * download value when an update is needed; android_uri gets the app download value the same
	 * way.
	 */
	private String  fw_name,fw_uri,android_uri;
    private ImageView imageView_dian,iv_fw_update;
	int versionCode = 0;
    /**
     * Holds the "i_user" preferences, the same file exitDialog clears on logout.
     */
    private SharedPreferences sp;
    /**
     * Stays 0 until the app check answers; becomes 2 when the reply's data is empty and 1 when
     * need_update is 0. Only the value 1 makes the app-update row answer with the "newest" toast.
     */
    private int int_android_new;
    
	/**
	 * Calls addView at the end, so the view is attached and both network checks start as soon as
	 * the object is built.
	 */
	public Setting(Activity setContext, LinearLayout SetLinear,
			BroadcastReceiver receiver, ServiceConnection mServiceConnection) {
		this.SetContext = setContext;
		this.mServiceConnection = mServiceConnection;
		this.receiver = receiver;
		this.SetLinear = SetLinear;
		sp = SetContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		int_android_new = 0;
		addView();
	}

	private void addView() {
		// Removing all children first means the settings view replaces whatever the container
		// showed before.
		SetLinear.removeAllViews();
		SetView = CommonM.setView(SetContext, R.layout.setting_start);
		SetLinear.addView(SetView);
		Animation loadAnimation = AnimationUtils.loadAnimation(SetContext,
				R.anim.alpha);
		SetLinear.setAnimation(loadAnimation);

		rel_set_message = (RelativeLayout) SetView
				.findViewById(R.id.rel_set_message);
		rel_set_message.setOnClickListener(this);

		rel_set_voice = (RelativeLayout) SetView
				.findViewById(R.id.rel_set_voice);
		rel_set_voice.setOnClickListener(this);

		rel_set_pinlv = (RelativeLayout) SetView
				.findViewById(R.id.rel_set_pinlv);
		rel_set_pinlv.setOnClickListener(this);

		rel_set_type = (RelativeLayout) SetView.findViewById(R.id.rel_set_type);
		rel_set_type.setOnClickListener(this);

		rel_set_about = (RelativeLayout) SetView
				.findViewById(R.id.rel_set_about);
		rel_set_about.setOnClickListener(this);

		rel_set_app_update = (RelativeLayout) SetView.findViewById(R.id.rel_set_app_update);
		rel_set_app_update.setOnClickListener(this);

		rel_set_fw_update = (RelativeLayout) SetView.findViewById(R.id.rel_set_fw_update);
		rel_set_fw_update.setOnClickListener(this);
		
		rel_set_introduce = (RelativeLayout) SetView.findViewById(R.id.rel_set_introduce);
		rel_set_introduce.setOnClickListener(this);

		rel_set_feedback = (RelativeLayout) SetView.findViewById(R.id.rel_set_feedback);
		rel_set_feedback.setOnClickListener(this);

		tv_newapp = (TextView) SetView.findViewById(R.id.tv_set_newapp);

		tv_set_type = (TextView) SetView.findViewById(R.id.tv_set_type);

		tv_set_pinlv = (TextView) SetView.findViewById(R.id.tv_set_pinlv);

		btn_on_off = (CheckBox) SetView
				.findViewById(R.id.checkbox_set_on_off);

		btn_on_off.setOnCheckedChangeListener(this);
		
		imageView_dian = (ImageView) SetView.findViewById(R.id.imageView_dian);
		iv_fw_update = (ImageView) SetView.findViewById(R.id.imageView_dian_banben);
		
		// The installed version code, sent as a string to the app-version endpoint.
		int versioncode = CommonM.getVersionCode(SetContext);
		setting_start_exit = (Button) SetView
				.findViewById(R.id.setting_start_exit);
		setting_start_exit.setOnClickListener(this);

		// 获取版本号
		curversion = CommonM.getVersionName(SetContext);
		textview_version = (TextView) SetView.findViewById(R.id.textView_version);
		tv_banben = (TextView) SetView.findViewById(R.id.textView_version_banben);
		// Shows the firmware version stored in preferences, or "1.00" when none has been stored.
		tv_banben.setText("FW "+SetContext.getSharedPreferences("i_user", Context.MODE_PRIVATE).getString("firmware_version", "1.00"));
		textview_version.setText("v"+curversion);
		// Outside isChina no app check is sent, so the app dot is hidden straight away.
		if(PowerbeatsApplication.isChina){
			doPost(CommonURL.get_app_version,versioncode+"",1);
		}else{
			imageView_dian.setVisibility(View.GONE);
		}
		// The firmware check needs a connected device; without one the firmware dot is hidden and
		// fw_uri stays null.
		if(MainActivity.connectState){
			String version = sp.getString("firmware_version", "1.00");
			doPost(CommonURL.get_version,version,0);
		}else{
			iv_fw_update.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends {"version": json} as a UTF-8 JSON body to uri with method GET. actionid 0 routes the
	 * reply to the firmware views and fields; any other value routes it to the app views and
	 * fields.
	 */
	private void doPost(String uri, String json, final int actionid) {
		final LoadingDialog progressDialog = new LoadingDialog(SetContext);
		progressDialog.setCancelable(true);
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", json);
			StringEntity entity = new StringEntity(jsonObject.toString(),
					"UTF-8");
			params.setBodyEntity(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.e("", "uri====" + uri);
		Log.e("", "json====" + jsonObject.toString());
		http.send(HttpRequest.HttpMethod.GET, uri, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("", "response=" + responseInfo.result);
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						JSONObject result;
						try {
							// Example: with actionid 1, the reply
							// {"ret":1,"data":{"need_update":1,"download":"..."}} stores the
							// download value in android_uri, leaves the dot visible and leaves
							// int_android_new at 0.
							result = new JSONObject(responseInfo.result);
							int tag = result.getInt("ret");
							if(tag == 1){
								// If the reply has no "data" key, getString throws JSONException,
								// which the catch below only prints, leaving views and fields
								// unchanged.
								String data = result.getString("data");
								// An empty data string means the installed build is already
								// current.
								if(data == null || data.equals("")){//已经是最新的了
									if(actionid == 0){
										iv_fw_update.setVisibility(View.GONE);
										fw_uri = "8";
									}else{
										int_android_new = 2;
										imageView_dian.setVisibility(View.GONE);
										tv_newapp.setText("(已经是最新版本)");
									}
									return;
								}
								// When need_update is absent nothing changes; 0 hides the dot; any
								// other value keeps the dot and stores the download value only if
								// present.
								if(!result.getJSONObject("data").isNull("need_update")){
									tag = result.getJSONObject("data").getInt("need_update");
									if(tag == 0){
										if(actionid == 0){
											iv_fw_update.setVisibility(View.GONE);
										}else{
											int_android_new = 1;
											imageView_dian.setVisibility(View.GONE);
										}
									}else{
										if(!result.getJSONObject("data").isNull("download")){
											if(actionid == 0){
												fw_uri = result.getJSONObject("data").getString("download");
											}else{
												android_uri = result.getJSONObject("data").getString("download");
											}
										}
									}
								}
							}else{
								// A ret other than 1 hides the matching dot without touching the
								// stored URLs.
								if(actionid == 0){
									iv_fw_update.setVisibility(View.GONE);
								}else{
									imageView_dian.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request hides both dots, whichever check it belonged to.
						Log.e("", "error=" + error.toString());
						imageView_dian.setVisibility(View.GONE);
						iv_fw_update.setVisibility(View.GONE);
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids without a case fall through to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.setting_start_exit:
			exitDialog();
			break;
		case R.id.rel_set_pinlv:
				// Each of the four options dismisses the dialog and writes its label into
				// tv_set_pinlv; the choice is not saved anywhere in this code.
				final DialogSelectUtil dialogPin = new DialogSelectUtil(
						SetContext);
				dialogPin.setText1("1公里");
				dialogPin.setText2("2公里");
				dialogPin.setText3("5公里");
				dialogPin.setText4("10公里");
				dialogPin.setPositiveButton1(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPin.dismiss();
						tv_set_pinlv.setText("1公里");
					}
				});
				dialogPin.setPositiveButton2(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPin.dismiss();
						tv_set_pinlv.setText("2公里");
					}
				});
				
				dialogPin.setPositiveButton3(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPin.dismiss();
						tv_set_pinlv.setText("5公里");
					}
				});
				dialogPin.setPositiveButton4(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogPin.dismiss();
						tv_set_pinlv.setText("10公里");
					}
				});

			break;
		case R.id.rel_set_type:

				// Same pattern as the distance picker, with two options written into tv_set_type.
				final DialogSelectUtil dialogType = new DialogSelectUtil(
						SetContext);
				dialogType.setText1("男声");
				dialogType.setText2("女声");
				dialogType.setPositiveButton1(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogType.dismiss();
						tv_set_type.setText("男声");
					}
				});
				dialogType.setPositiveButton2(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogType.dismiss();
						tv_set_type.setText("女声");
					}
				});

			break;
		case R.id.rel_set_about:
			SetContext.startActivity(new Intent(SetContext,
					SettingAboutActivity.class));
			break;
		// Outside isChina this row always shows the "newest" toast. Inside, it does nothing when
		// android_uri is null or empty, warns when that file is already queued, and otherwise asks
		// for confirmation.
		case R.id.rel_set_app_update:
			if (PowerbeatsApplication.isChina) {
				Log.e("", "url-----"+android_uri);
				if (PowerbeatsApplication.isChina) {// 是国内版本
					if (int_android_new == 1) {//已经是最新的了
						Toast.makeText(SetContext,
								R.string.your_newest,Toast.LENGTH_SHORT).show();
					} else {
						if (android_uri == null || android_uri.equals("")) {
						} else {
							Boolean tag = false;
							// Takes the text after the last '/', so a URL ending in "/pb_2.apk"
							// gives "pb_2.apk".
							String fileName = android_uri.substring(android_uri
									.lastIndexOf("/") + 1);
							Log.e("", "fileName==" + fileName+"---------"+MainActivity.listEnqueue.size());
							// tag becomes true when any entry in MainActivity.listEnqueue has the
							// same file name, so one build is not queued twice.
							if (MainActivity.listEnqueue != null
									&& MainActivity.listEnqueue.size() > 0) {
								for (int i = 0; i < MainActivity.listEnqueue
										.size(); i++) {
									if (fileName
											.equals(MainActivity.listEnqueue
													.get(i).getFlie_name())) {
										tag = true;
									}
								}
							}
							if (tag) {
								Toast.makeText(SetContext,
										R.string.run_download,
										Toast.LENGTH_SHORT).show();
							} else {// 确定更新的应用

								// Kept in a field so the inner listeners can dismiss it.
								dialog = new BaseHintDialog(SetContext);
								dialog.setTextCenter(SetContext
										.getString(R.string.ok_app));
								dialog.setNegativeButton(null,
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
								dialog.setPositiveButton(null,
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
												// Builds UpdateManager with the download URL and 1,
												// then shows the download-started toast right away.
												new UpdateManager(
														SetContext, android_uri,
														1);
												Toast.makeText(
														SetContext,
														R.string.run_download_ok,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
						}
					}

				}
			} else {
				Toast.makeText(SetContext, R.string.your_newest,
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.rel_set_fw_update:
			
			break;
		case R.id.rel_set_feedback:
			SetContext.startActivity(new Intent(SetContext,
					SettingFeedbackActivity.class));
			break;

		default:
			break;
		}

	}

	public void exitDialog() {
		// Inflated with a null parent; show() returns the dialog that both buttons dismiss.
		View view = LayoutInflater.from(SetContext).inflate(
				R.layout.logout_exit, null);
		Button logout_cancel = (Button) view.findViewById(R.id.logout_cancel);
		Button logout_confirm = (Button) view
				.findViewById(R.id.logout_confirm);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(SetContext);// 创建对话框
		alertdialog.setView(view);// 添加布局文件到对话框
		final AlertDialog dialog = alertdialog.show();// 记得show一下
		
		logout_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = SetContext.getSharedPreferences("i_user",
						Context.MODE_PRIVATE);
				if (sp != null) {
					SharedPreferences.Editor editor = sp.edit();
					// Clearing and committing first, then writing i_loginstate, leaves the file
					// holding only i_loginstate = false.
					editor.clear();
					editor.commit();
					editor.putBoolean("i_loginstate", false).commit();
				}
				if(SetContext != null){
					// Unregisters the receiver handed to the constructor before the activity
					// finishes.
					SetContext.unregisterReceiver(receiver);
				}

				dialog.dismiss();
				SetContext.finish();
			}
		});
		logout_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			Log.e("", "开");
		}else{
			Log.e("", "关");
		}
	}
}
