/*
 * Settings screen that shows the values saved in the "i_user" preference store, checks a server
 * for newer app and firmware versions, and writes the user's choices back to the store. onCreate
 * opens the store before initView, which reads it to fill the version labels, voice switch,
 * distance interval and voice type, and which starts doPost requests. Their callbacks set
 * android_uri, fw_uri, int_android_new and whether the red dots show. onClick reads those fields
 * when the app-update row is tapped, so an update can be offered only after the app check has
 * answered with a download URL. Logging out clears both preference stores and finishes with result
 * code 100.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.zendera.powerbeats.Common.CommonRecord;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.play.UpdateManager;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.LoadingDialog;
import com.zendera.powerbeats.util.PlayVoiceUtil;
import com.zendera.powerbeats.util.SelectPopupWindowUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取版本提示更新
 * 
 */
public class SettingActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Unit suffix from R.string.km, read once in onCreate and appended to "1", "2" and "5" to
	 * build the interval choices in onClick.
	 */
	private String strKM;

	private TextView textview_version;//版本号
	private RelativeLayout rel_set_voice; // 语音设置
	private RelativeLayout rel_set_pinlv; // 语音频率
	private RelativeLayout rel_set_type; // 类型
	private RelativeLayout rel_set_about; // 关于
	private RelativeLayout rel_set_app_update; // 更新
	private RelativeLayout rel_set_fw_update; // fw版本
	private RelativeLayout rel_set_introduce; // 说明
	private RelativeLayout rel_set_feedback; // 意见反馈
	private RelativeLayout rel_set_message;//修改昵称
	private TextView tv_set_pinlv; // 频率
	private TextView tv_set_type; // 语音类型
	private CheckBox btn_on_off; // 打开和关闭
	/**
	 * Display names of the voices; cloudVoicersValue holds the stored key at the same index, so
	 * both arrays must stay the same length and order.
	 */
	private String[] cloudVoicersEntries;
	private String[] cloudVoicersValue;
	private Button btn_back;
	private Button setting_start_exit; //退出登录
	private ImageView imageView_dian;// 小红点
	private ImageView iv_fw_update;// fw版本
	private TextView tv_newapp;// 最新版本
	private TextView tv_banben;// 版本号
	private String curversion = "";
	int versionCode = 0;
	private BaseHintDialog dialog;
	/**
	 * Set only from the "download" field of the app check; its last path segment names the file
	 * used to detect a download already queued.
	 */
	private String android_uri;//最新app地址
	private String fw_uri;//最新FW地址
	private String fw_name;//文件名
	/**
	 * 0 until the app check answers, 1 when the server reports need_update 0, 2 when it returns
	 * empty data; only 1 makes the update row report the app as newest.
	 */
	private int int_android_new;//需要更新

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_start);
		// Must be assigned before initView, which reads firmware_version, i_voice, i_movementtype
		// and i_selectvoice from it.
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		strKM = getString(R.string.km);
		initView();
		// The version requests answer asynchronously, so this reset runs before their callbacks
		// can set 1 or 2.
		this.int_android_new = 0;
	}

	private void initView() {

		// 控件
		rel_set_message = (RelativeLayout) findViewById(R.id.rel_set_message);//修改昵称
		rel_set_message.setOnClickListener(this);
		rel_set_voice = (RelativeLayout) findViewById(R.id.rel_set_voice);// 语音
		rel_set_voice.setOnClickListener(this);
		rel_set_pinlv = (RelativeLayout) findViewById(R.id.rel_set_pinlv);// 频率
		rel_set_pinlv.setOnClickListener(this);
		rel_set_type = (RelativeLayout) findViewById(R.id.rel_set_type);// Type
		rel_set_type.setOnClickListener(this);
		rel_set_about = (RelativeLayout) findViewById(R.id.rel_set_about);// 关于
		rel_set_about.setOnClickListener(this);
		rel_set_app_update = (RelativeLayout) findViewById(R.id.rel_set_app_update);// 更新
		rel_set_app_update.setOnClickListener(this);
		rel_set_fw_update = (RelativeLayout) findViewById(R.id.rel_set_fw_update);// FW更新
		rel_set_fw_update.setOnClickListener(this);
		rel_set_introduce = (RelativeLayout) findViewById(R.id.rel_set_introduce);// 说明
		rel_set_introduce.setOnClickListener(this);
		rel_set_feedback = (RelativeLayout) findViewById(R.id.rel_set_feedback);// 反馈
		rel_set_feedback.setOnClickListener(this);
		tv_newapp = (TextView) findViewById(R.id.tv_set_newapp);//最新版本号
		tv_set_type = (TextView) findViewById(R.id.tv_set_type);// 类型
		tv_set_pinlv = (TextView) findViewById(R.id.tv_set_pinlv);// 频率
		btn_on_off = (CheckBox) findViewById(R.id.checkbox_set_on_off);
		btn_on_off.setOnCheckedChangeListener(this);
		imageView_dian = (ImageView) findViewById(R.id.imageView_dian);// 点
		iv_fw_update = (ImageView) findViewById(R.id.imageView_dian_banben);// FW点
		// Sent as the "version" of the app check so the server can compare it with the latest
		// build.
		int versioncode = CommonM.getVersionCode(this);

		setting_start_exit = (Button) findViewById(R.id.setting_start_exit);//退出登录
		setting_start_exit.setOnClickListener(this);
		// 获取版本号
		curversion = CommonM.getVersionName(this);
		textview_version = (TextView) findViewById(R.id.textView_version);//版本
		tv_banben = (TextView) findViewById(R.id.textView_version_banben);
		// "1.00" is shown when no firmware version is stored, and the same fallback is sent by the
		// firmware check.
		tv_banben.setText("FW "+sp.getString("firmware_version", "1.00"));
		textview_version.setText("v"+curversion);
		//检测App版本
		if(PowerbeatsApplication.isChina){
			doPost(CommonURL.get_app_version, versioncode+"",1);
		}else {
			imageView_dian.setVisibility(View.GONE);
		}
		//检测FW版本
		if(MainActivity.connectState){
			String version = sp.getString("firmware_version", "1.00");
			doPost(CommonURL.get_version, version,0);
		}else{
			iv_fw_update.setVisibility(View.GONE);
		}
		btn_back = (Button) findViewById(R.id.fra_setting_title_left_btn);
		btn_back.setOnClickListener(this);
		//读取本地设置
		String strvoice = sp.getString("i_voice", "0");
		btn_on_off.setChecked(strvoice.equals("0"));
		// Shows the stored interval with its unit, for example 2 becomes "2" plus the km string; 1
		// is used when nothing is stored.
		tv_set_pinlv.setText(sp.getInt("i_movementtype",
				1) + getString(R.string.km));
		cloudVoicersEntries = this.getResources().getStringArray(
				R.array.voicer_cloud_entries);
		cloudVoicersValue = this.getResources().getStringArray(
				R.array.voicer_cloud_values);
		// The stored key is mapped to its display name by matching index; if no value matches, the
		// label keeps the text from the layout.
		String str = sp.getString("i_selectvoice", "xiaoyan");
		for (int i = 0; i < cloudVoicersEntries.length; i++) {
			if (str.equals(cloudVoicersValue[i])) {
				tv_set_type.setText(cloudVoicersEntries[i]);
				break;
			}
		}

	}
	
	/**
	 *  检查版本更新（actionid 0：FW，1：App）
	 */
	private void doPost(String uri, String code,final int actionid) {
		
		final LoadingDialog progressDialog = new LoadingDialog(SettingActivity.this);
		progressDialog.setCancelable(true);

		// Sends {"version": code} as a JSON body to uri; in the callback, actionid 0 updates the
		// firmware fields and any other value updates the app fields.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", code);
			// If building the JSON or encoding fails, the exception is only printed and the
			// request is sent without this body.
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("", "uri===="+uri);
		Log.e("", "json===="+jsonObject.toString());
		http.send(HttpRequest.HttpMethod.GET, uri, params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("", "response="+responseInfo.result);
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							// Any ret other than 1 hides the red dot of the check that was made.
							if (result.getInt("ret") == 1) {
								String data = result.getString("data");
								// Empty data means no update information: the firmware check hides
								// its dot, and the app check hides its dot and sets
								// int_android_new to 2.
								if (data == null || data.equals("")) {
									if(actionid == 0){
										iv_fw_update.setVisibility(View.GONE);
										fw_uri = "8";
									}else {
										int_android_new = 2;
										imageView_dian.setVisibility(View.GONE);
										tv_newapp.setText("(2131100172)");
									}
								} else {
									// Here data must parse as a JSON object; if need_update is
									// absent, nothing changes and the dot keeps its layout
									// visibility.
									if (!result.getJSONObject("data").isNull(
											"need_update")) {
										int tag = result.getJSONObject("data")
												.getInt("need_update");
										// need_update 0 means current. Any other value keeps the
										// dot visible and stores the download URL if one is given.
										if(tag==0){
											if(actionid == 0){
												iv_fw_update.setVisibility(View.GONE);
											}else {
												int_android_new = 1;
												imageView_dian.setVisibility(View.GONE);
											}
										}else {
											if (!result.getJSONObject("data").isNull(
													"download")) {
												if(actionid == 0){
													fw_uri = result.getJSONObject("data").getString("download");
												}else {
													android_uri = result.getJSONObject("data").getString("download");
												}
											}
										}
									} 
								}
							} else {
								if(actionid == 0){
									iv_fw_update.setVisibility(View.GONE);
								}else {
									imageView_dian.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request hides both dots, whichever check it was.
						Log.e("", "error="+(error.toString()));
						imageView_dian.setVisibility(View.GONE);
						iv_fw_update.setVisibility(View.GONE);
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fra_setting_title_left_btn:
			finish();
			break;
		case R.id.setting_start_exit:// 退出
			exitDialog();
			
			break;
		case R.id.rel_set_message://修改昵称
			Intent intentChangePassword = new Intent(this,SettingChangePasswordActivity.class);
			startActivity(intentChangePassword);
			break;
		case R.id.rel_set_pinlv:// 频率
			// The same three labels are matched back to integers in the callback, so adding a
			// choice needs a matching branch there.
			String[] strpinlu = new String[] {
					"1" + strKM, 
					"2" + strKM,
					"5" + strKM };
			SelectPopupWindowUtil pinluPopupWindow = new SelectPopupWindowUtil(
					this, new SelectPopupWindowUtil.OnDatePickerInfoListener() {
						@Override
						public void onDateReceiver(String date) {
							tv_set_pinlv.setText(date);
							// A label that matches none of the three stores 1; for example "5"
							// plus the km string stores 5 under i_movementtype.
							int num = 1;
							if (date.equals("1" + getString(R.string.km))) {
								num = 1;
							} else if (date.equals("2"
									+ getString(R.string.km))) {
								num = 2;
							} else if (date.equals("5"
									+ getString(R.string.km))) {
								num = 5;
							}
							sp.edit()
									.putInt(
											"i_movementtype",
											num).commit();
						}
					}, strpinlu, getString(R.string.xuanzhetushipinlv), 1);
			pinluPopupWindow.showAtLocation(setting_start_exit,
					Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rel_set_type:// type
			SelectPopupWindowUtil typePopupWindow = new SelectPopupWindowUtil(
					this, new SelectPopupWindowUtil.OnDatePickerInfoListener() {
						@Override
						public void onDateReceiver(String date) {
							tv_set_type.setText(date);
							// The chosen display name's index selects the key stored under
							// i_selectvoice, and PlayVoiceUtil then speaks a confirmation. If no
							// name matches, the label changes but nothing is stored.
							for (int i = 0; i < cloudVoicersEntries.length; i++) {
								if (date.equals(cloudVoicersEntries[i])) {
									sp.edit().putString("i_selectvoice", cloudVoicersValue[i]).commit();
									new PlayVoiceUtil(SettingActivity.this, getString(R.string.nixuanzhele)+ date + getString(R.string.deshuohuayudiao));
									break;
								}
							}
							
						}
					}, cloudVoicersEntries, getString(R.string.xuanzhetishiyin), 1);
			typePopupWindow.showAtLocation(setting_start_exit,
						Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rel_set_about:// 关于
			Intent intentAbout = new Intent(this, SettingAboutActivity.class);
			startActivity(intentAbout);
			break;
			
		case R.id.rel_set_app_update:// 更新
			if(PowerbeatsApplication.isChina){
				Log.e("", "url-----"+android_uri);
				// When int_android_new is 0 or 2, the code goes on to the URL test below, and with
				// no URL the tap does nothing.
				if(int_android_new == 1){
	        		Toast.makeText(SettingActivity.this, R.string.your_newest, Toast.LENGTH_SHORT).show();
					break;
				}else {
					if(android_uri == null || android_uri.equals("")){
						return;
					}else {
						Boolean tag = false;
						// Takes the text after the last "/", so "…/app.apk" gives "app.apk", and
						// compares it with each queued download to avoid starting the same file
						// twice.
						String fileName = android_uri.substring(android_uri.lastIndexOf("/") + 1);
						Log.e("", "fileName=="+fileName+"---------"+MainActivity.listEnqueue.size());
						if(MainActivity.listEnqueue != null && MainActivity.listEnqueue.size()>0){
							for(int i=0;i<MainActivity.listEnqueue.size(); i++){
								if(fileName.equals(MainActivity.listEnqueue.get(i).getFlie_name())){
									tag = true;
								}
							}
						}
						if(tag){
							Toast.makeText(SettingActivity.this, R.string.run_download, Toast.LENGTH_SHORT).show();
						}else {
							// The download starts only from the positive button, which hands
							// android_uri to UpdateManager; the negative button only closes the
							// dialog.
							dialog = new BaseHintDialog(SettingActivity.this);
							dialog.setTextCenter(getString(R.string.ok_app));
							dialog.setNegativeButton(null,new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dialog.dismiss();
														}
							});
							dialog.setPositiveButton(null,new View.OnClickListener() {
							

														@Override
														public void onClick(View v) {
															dialog.dismiss();
															new UpdateManager(SettingActivity.this,android_uri,1);
															Toast.makeText(SettingActivity.this, R.string.run_download_ok, Toast.LENGTH_SHORT).show();
														}
							});
						}
					}
				}
			}else {
				Toast.makeText(SettingActivity.this, R.string.your_newest, Toast.LENGTH_SHORT).show();
			}
			break;
			
			
		case R.id.rel_set_introduce:// 说明
			Intent intentIntroduce = new Intent(this, WelcomeActivity.class);
			intentIntroduce.putExtra("first", "set");
			startActivity(intentIntroduce);
			
			break;
		case R.id.rel_set_feedback:// 反馈
			Intent intentFeedback = new Intent(this,
					SettingFeedbackActivity.class);
			startActivity(intentFeedback);
			break;
		}
	}

	/**
	 * Shows a custom logout layout in an AlertDialog; the shown dialog is held in a final local so
	 * both buttons can dismiss it.
	 */
	public void exitDialog(){
		View dialog_exit = LayoutInflater.from(this).inflate(R.layout.logout_exit, null);
		Button logout_cancel = (Button) dialog_exit.findViewById(R.id.logout_cancel);
		Button logout_confirm = (Button) dialog_exit.findViewById(R.id.logout_confirm);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		alertdialog.setView(dialog_exit);
		final AlertDialog dialog = alertdialog.show();
		//退出
		logout_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
				SharedPreferences sp1 = getSharedPreferences(CommonRecord.RecordJsonDB, Context.MODE_PRIVATE);
				if (sp != null) {
					SharedPreferences.Editor editor = sp.edit();
					// Clearing and then writing i_loginstate false leaves that key as the only
					// entry in "i_user".
					editor.clear();
					editor.commit();
					sp.edit().putBoolean("i_loginstate", false).commit();
				}
				if (sp1 != null) {
					SharedPreferences.Editor editor = sp1.edit();
					editor.clear();
					editor.commit();
				}
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("exitTag",true);
				// Result code 100 with exitTag true reaches the activity that started this one, if
				// it was started for a result.
				setResult(100, intent);
				finish();
			}
		});
		logout_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked stores "0" (voice on) and unchecked stores "1", the same encoding that initView
		// reads back.
		if (isChecked) {
			sp.edit().putString("i_voice", "0").commit();
		}
		else {
			sp.edit().putString("i_voice", "1").commit();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Each analytics call here has its counterpart in onPause, and the page name given to
        // onPageStart must match the one given to onPageEnd.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("设置"); //统计页面
        MobclickAgent.onEvent(this, "设置");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("设置");
    }
}
