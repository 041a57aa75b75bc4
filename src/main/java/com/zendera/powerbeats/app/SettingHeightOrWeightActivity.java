/*
 * Edits either height or weight, chosen by the WHTYPE intent extra. SETTINGHEIGHT or SETTINGWEIGHT
 * sets the title, label and unit, and preloads the saved value from the i_user preferences. On
 * confirm the input is checked, then an UpdateUserinfoThread is started with the whole profile:
 * the edited value takes its slot and every other field comes from preferences. sp is opened in
 * onCreate before addWidget, which reads from it.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.thread.UpdateUserinfoThread;
import com.zendera.powerbeats.util.LoadingDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SettingHeightOrWeightActivity extends Activity implements
		View.OnClickListener {
	private static final String Tag = "SettingChangeNicknameActivity";
	private Button setting_wh_back;
	private Button setting_wh_confirm;
	private TextView setting_wh_titletxt;
	private TextView setting_wh_txt;
	private TextView setting_wh_unit;
	private EditText setting_wh_edit;
	private SharedPreferences sp;
	
	/**
	 * Callers pass one of these as WHTYPE. Any other value, including the default 0, leaves the
	 * labels as the layout has them and the edit box empty; confirm then passes the parse check
	 * but sends nothing.
	 */
	public static final int SETTINGHEIGHT = 40;
	public static final int SETTINGWEIGHT = 41;
	
	private int WHType;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_height_or_weight);
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		
		// Replaces the process-wide uncaught-exception handler on each creation. The report mail
		// holds the SDK level, model and stack trace, after which the handler saved in
		// PowerbeatsApplication runs if it is set.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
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
		setting_wh_titletxt = (TextView) findViewById(R.id.setting_wh_titletxt);
		setting_wh_txt = (TextView) findViewById(R.id.setting_wh_txt);
		setting_wh_unit = (TextView) findViewById(R.id.setting_wh_unit);
		setting_wh_edit = (EditText) findViewById(R.id.setting_wh_edit);
		setting_wh_back = (Button) findViewById(R.id.setting_wh_back);
		setting_wh_confirm = (Button) findViewById(R.id.setting_wh_confirm);
		setting_wh_back.setOnClickListener(this);
		setting_wh_confirm.setOnClickListener(this);
		
		String typeStr = "";
		
		WHType = getIntent().getIntExtra("WHTYPE", 0);
		switch (WHType) {
		case SETTINGHEIGHT:
			setting_wh_titletxt.setText(getResources().getString(R.string.height));
			setting_wh_txt.setText(getResources().getString(R.string.heights));
			setting_wh_unit.setText(getResources().getString(R.string.cm));
			typeStr = sp.getString("i_height", "");
			break;
			case SETTINGWEIGHT:
				setting_wh_titletxt.setText(getResources().getString(R.string.weight));
				setting_wh_txt.setText(getResources().getString(R.string.weights));
				setting_wh_unit.setText(getResources().getString(R.string.kg));
				typeStr = sp.getString("i_weight", "");
				break;
	}
		
		setting_wh_edit.setText(typeStr);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_wh_back:
			finish();
			break;
		case R.id.setting_wh_confirm:
			
			String typeStr = setting_wh_edit.getText().toString().trim();
			
			// Empty input does nothing, with no toast. Otherwise the text must parse as a float
			// first: "172.5" passes, while "." or "12a" shows the illegal toast.
			if(!typeStr.equals("")){
				try {
					Float.parseFloat(typeStr);
				} catch (NumberFormatException e) {// 不是数字, 如只有小数点
					CommonM.setToast(this, getResources().getString(R.string.illegal));
					return;
				}
				switch (WHType) {
				case SETTINGHEIGHT:
					
					final LoadingDialog dialog = new LoadingDialog(this);
					// Heights above 255 are refused, so 255 itself passes and 255.1 fails.
					if(Float.parseFloat(typeStr)>255){
						CommonM.setToast(this, getResources().getString(R.string.illegal));
						return;
					}
					String nicknameS = sp.
							getString("i_nickname", "");
					
					String weightString = sp.getString("i_weight", "");
					
					String i_sex = sp.getString("i_sex", "");
					String pic = sp.getString("i_pic", "");
					// Argument order is nickname, height, weight, sex, picture, so the new height
					// fills the height slot next to the saved weight. The dialog is handed to the
					// thread rather than shown here.
					new Thread(new UpdateUserinfoThread(SettingHeightOrWeightActivity.this, UpdateUserinfoThread.SETTINGUSERCODE, nicknameS, typeStr, weightString, i_sex, pic,dialog)).start();
					break;
					
				case SETTINGWEIGHT:
					
					final LoadingDialog dialogs = new LoadingDialog(this);
					// Weights above 500 are refused; 500 itself passes.
					if(Float.parseFloat(typeStr)>500){
						CommonM.setToast(this, getResources().getString(R.string.illegal));
						return;
					}
					String nickName = sp.getString("i_nickname", "");
					String height = sp.getString("i_height", "");
					String user_sex = sp.getString("i_sex", "");
					String user_pic = sp.getString("i_pic", "");
					// Same argument order as the height branch, with the saved height and the new
					// weight.
					new Thread(new UpdateUserinfoThread(SettingHeightOrWeightActivity.this, UpdateUserinfoThread.SETTINGUSERCODE, nickName, height, typeStr, user_sex, user_pic,dialogs)).start();
					break;
				}
			}
			break;
		}
	}
}
