/*
 * Lets the user pick a training mode and returns the choice to the caller. The modes are free run,
 * pace, distance, time, weight-loss target and custom. Each row opens a SelectPopupWindowUtil
 * picker, except custom, which starts MovementAtAllSelect. The picked text is turned into a
 * parameter in movementTypeSub, and the mode and parameter pair is written to the "i_user" shared
 * preferences. Before finishing, result code 1 is set with a "strType" label and a "strDate" text.
 * The time mode also stores the chosen duration in PowerbeatsApplication.timeModel as seconds.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.util.SelectPopupWindowUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;

@SuppressLint("CommitPrefEdits")
public class MovementSelectType extends Activity implements OnClickListener {
	// 常用数据
	public static final int MOVEMENTTYPEPAOPAO = 0;
	/**
	 * Mode ids saved under i_select_run_movement_type, numbered 0 to 5 in the order of the rows.
	 */
	public static final int MOVEMENTTYPESUPEI = 1;
	public static final int MOVEMENTTYPEJULI = 2;
	public static final int MOVEMENTTYPESHIJIAN = 3;
	public static final int MOVEMENTTYPEJIANFEI = 4;
	public static final int MOVEMENTTYPEZIDINGYI = 5;
	
	// ---数据保存------------------------------------------------------//
	public static int movementType = 0;
	public static String movementTypeSub = "";

	// ---UI------------------------------------------------------//
	
	private Button btn_back;
	private RelativeLayout relpaopao;
	private RelativeLayout relsupei;
	private RelativeLayout reljuli;
	private RelativeLayout relshijian;
	private RelativeLayout reljianfei;
	private RelativeLayout relzidingyi;
	private TextView tv_supei;
	private TextView tv_juli;
	private TextView tv_shijian;
	private TextView tv_jianfei;
	private TextView tv_zidingyi;
	private ScrollView movment_scrollview;
	// --数据-----------------------------------------------------//
	// 配速
	private String[] strpeisu;
	// 距离
	private String[] strjuli;
	// 减肥
	private String[] strjianfei = new String[5];

	/**
	 * Opened in onCreate on the private "i_user" file. setSaveMovementInfo writes into it.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_movement_type);
		
		// The same crash-report handler as elsewhere. It mails the SDK level, the device model and
		// the stack trace, then defers to PowerbeatsApplication.defaultHandler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(){
    		//当有未处理的异常发生时，就会来到这里。ex：程序出现的异常信息
    		//然后通过邮件发送错误报告
    		@Override
    		public void uncaughtException(Thread thread, Throwable ex) {
    			//获取错误信息
    			Writer writer = new StringWriter();
    			PrintWriter printWriter = new PrintWriter(writer);
    			ex.printStackTrace(printWriter);
    			
    			// 获得版本号
    			String msg=Build.VERSION.SDK_INT+"\n";
    			msg+="Model is "+Build.MODEL+"\n";
    			msg+=writer.toString();
    			
    			Intent intent=new Intent(Intent.ACTION_SENDTO);
    			intent.setData(Uri.parse("mailto:bug-report@mail.example"));
    			intent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
    			intent.putExtra(Intent.EXTRA_TEXT, "Version code is "+msg);
    			try {
    			    startActivity(intent);
    			} finally {
    			    // 交给系统原来的处理器结束进程
    			    if (PowerbeatsApplication.defaultHandler != null)
    			        PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
    			}
    		}
    	});

		// Assigned before any click can arrive, because every handler that saves goes through sp.
		sp = getSharedPreferences("i_user", Activity.MODE_PRIVATE);
		initView();
		addListener();

	}

	private void initView() {
		movment_scrollview = (ScrollView) findViewById(R.id.movment_scrollview);

		btn_back = (Button) findViewById(R.id.select_movement_left_btn);

		relpaopao = (RelativeLayout) findViewById(R.id.rel_select_paopao);
		relsupei = (RelativeLayout) findViewById(R.id.rel_select_peisu);
		reljuli = (RelativeLayout) findViewById(R.id.rel_select_juli);
		relshijian = (RelativeLayout) findViewById(R.id.rel_select_shijian);
		reljianfei = (RelativeLayout) findViewById(R.id.rel_select_jianfei);

        relzidingyi = (RelativeLayout) findViewById(R.id.rel_select_zidingyi);
		
		tv_supei = (TextView) findViewById(R.id.tv_peisu);
		tv_juli = (TextView) findViewById(R.id.tv_juli);
		tv_shijian = (TextView) findViewById(R.id.tv_shijian);
		tv_jianfei = (TextView) findViewById(R.id.tv_jianfei);
		tv_zidingyi = (TextView) findViewById(R.id.tv_zidingyi);
	}

	private void addListener() {
		btn_back.setOnClickListener(this);

		relpaopao.setOnClickListener(this);
		relsupei.setOnClickListener(this);
		reljuli.setOnClickListener(this);
		relshijian.setOnClickListener(this);
		reljianfei.setOnClickListener(this);
		relzidingyi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		String str;
		String[] strshijian1;
		String[] strshijian2;
		switch (v.getId()) {
		case R.id.select_movement_left_btn:
			
			// Back resets the saved choice to free run with an empty parameter. setResult(1)
			// carries no intent, so the caller receives null data.
			setSaveMovementInfo(MOVEMENTTYPEPAOPAO, ""); //默认带此参数
			setResult(1);
			finish();
			break;
		case R.id.rel_select_paopao:
			movementTypeSub = "";
			movementType = MOVEMENTTYPEPAOPAO;
			setSaveMovementInfo(movementType, movementTypeSub);
			intent = new Intent(MovementSelectType.this, MainActivity.class);
			str = getResources().getString(R.string.suiyipaopao);
			intent.putExtra("strType", str);
			intent.putExtra("strDate", "");
			setResult(1, intent);
			finish();
			break;
		case R.id.rel_select_peisu:
			strpeisu = getResources().getStringArray(R.array.movement_strpeisu);
			// A single-column picker (last argument 1) over the pace array. movementTypeSub is
			// cleared before setMovementPeisu, so pace text too short to trim is saved as empty.
			new SelectPopupWindowUtil(MovementSelectType.this,
					new SelectPopupWindowUtil.OnDatePickerInfoListener() {

						@Override
						public void onDateReceiver(String date) {
							movementType = MOVEMENTTYPESUPEI;
							movementTypeSub = "";
							tv_supei.setText(date);
							setMovementPeisu(date);
							setSaveMovementInfo(movementType, movementTypeSub);
							String str = getResources().getString(
									R.string.peisuxunlian);
							Intent intent = new Intent(MovementSelectType.this,
									MainActivity.class);
							intent.putExtra("strType", str);
							intent.putExtra("strDate", date);
							setResult(1, intent);
							finish();
						}
					}, strpeisu, getString(R.string.xuanzhesupei), 1)
					.showAtLocation(movment_scrollview, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rel_select_juli:
			strjuli = getResources().getStringArray(R.array.movement_strjuli);
			new SelectPopupWindowUtil(MovementSelectType.this,
					new SelectPopupWindowUtil.OnDatePickerInfoListener() {
						@Override
						public void onDateReceiver(String date) {
							movementType = MOVEMENTTYPEJULI;
							movementTypeSub = "";
							// Strips the distance unit, or maps the marathon labels to 21 and 42,
							// before saving.
							setMovementSelectKMSum(date);
							setSaveMovementInfo(movementType, movementTypeSub);
							String str = getResources().getString(
									R.string.julixunlian);
							tv_juli.setText(date);
							Intent intent = new Intent(MovementSelectType.this,
									MainActivity.class);
							intent.putExtra("strType", str);
							intent.putExtra("strDate", date);
							setResult(1, intent);
							finish();
						}
					}, strjuli, getString(R.string.xuanzhejuli), 1)
					.showAtLocation(movment_scrollview, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rel_select_shijian:
			// Builds two picker columns: 0 to 47 hours and 0 to 59 minutes, each with its unit
			// string appended. The last argument, 2, selects the two-column picker.
			strshijian1 = new String[48];
			strshijian2 = new String[60];
			for (int i = 0; i < 48; i++) {
				strshijian1[i] = i + getString(R.string.hour);
			}

			for (int j = 0; j < 60; j++) {
				strshijian2[j] = j + getString(R.string.minutes);
			}

			new SelectPopupWindowUtil(MovementSelectType.this,
					new SelectPopupWindowUtil.OnDatePickerInfoListener() {
						@Override
						public void onDateReceiver(String date) {
							movementType = MOVEMENTTYPESHIJIAN;
							// A true result means a zero duration was rejected with a toast.
							// Nothing is saved and the activity stays open.
							if(setMovementTypeSub(date))
								return;
							setSaveMovementInfo(movementType, movementTypeSub);
							// Turns the "h-m" parameter into display text, with zero parts
							// dropped.
							tv_shijian.setText(showViewTime(movementTypeSub));
							
							String str = getResources().getString(
									R.string.shijianxunlian);
							Intent intent = new Intent(MovementSelectType.this,
									MainActivity.class);
							intent.putExtra("strType", str);

							intent.putExtra("strDate", showViewTime(movementTypeSub));

							setResult(1, intent);
							finish();
                           
						}
					}, strshijian1, strshijian2,
					getString(R.string.xianzheshijian), 2).showAtLocation(
					movment_scrollview, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rel_select_jianfei:
			// The weight-loss target has its last two characters stripped by
			// setMovementSelectJianFeiSum.
			strjianfei = getResources().getStringArray(R.array.movement_strjianfei);
			new SelectPopupWindowUtil(MovementSelectType.this,
					new SelectPopupWindowUtil.OnDatePickerInfoListener() {

						@Override
						public void onDateReceiver(String date) {
							tv_jianfei.setText(date);
							movementTypeSub = "";
							movementType = MOVEMENTTYPEJIANFEI;
							setMovementSelectJianFeiSum(date);
							setSaveMovementInfo(movementType, movementTypeSub);

							String str = getResources().getString(
									R.string.jianfeixunlian);
							Intent intent = new Intent(MovementSelectType.this,
									MainActivity.class);
							intent.putExtra("strType", str);
							intent.putExtra("strDate", date);
							setResult(1, intent);
							finish();
						}
					}, strjianfei, getString(R.string.xuanzhejianfeimubiao), 1)
					.showAtLocation(movment_scrollview, Gravity.BOTTOM, 0, 0);

			break;

		case R.id.rel_select_zidingyi:
			// The choice comes back through onActivityResult with request code 1.
			intent = new Intent(this, MovementAtAllSelect.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Expects "h-m" as built by setMovementTypeSub. For example, "0-45" becomes 45 plus the
	 * minutes string, "2-0" becomes 2 plus the hour string, and "1-30" gives both parts. "0-0" is
	 * rejected earlier, so it does not reach this method.
	 */
	protected String showViewTime(String str) {
		String text = "";
		String [] strs = str.split("-");
		if(strs[0].equals("0")){
			text = strs[1] + getString(R.string.minutes);
		}else if (strs[1].equals("0")) {
			text = strs[0] + getString(R.string.hour);
		}else{
			text = strs[0] + getString(R.string.hour) + strs[1] + getString(R.string.minutes);
		}
		
		return text ;
	}

	/**
	 * Splits the two-column picker text. The hours are the text before the xiao string. The
	 * minutes are taken from the text that starts one character after yundong_shi, has its last
	 * character dropped, and ends at yundong_fen. Null or empty input returns false and changes
	 * nothing.
	 */
	protected Boolean setMovementTypeSub(String date) {
		if (date == null || date.equals("")) {
			return false;
		}

		int idx = date.indexOf(getString(R.string.xiao));
		String hh = date.substring(0, idx);
		int idxEnd = date.indexOf(getString(R.string.yundong_shi)) + 1;
		String tempDate = date.substring(idxEnd, date.length() - 1);
		idx = tempDate.indexOf(getString(R.string.yundong_fen));
		String mm = tempDate.substring(0, idx);
		movementTypeSub = hh + "-" + mm;
		if (hh.equals("0") && mm.equals("0")) {
			Toast.makeText(this, R.string.yundongshijianbunengweiling,
					Toast.LENGTH_SHORT).show();
			return true;
		}

		// Total seconds. For example, 1 hour 30 minutes gives 3600 + 1800 = 5400.
		PowerbeatsApplication.timeModel = Integer.parseInt(hh) * 3600
				+ Integer.parseInt(mm) * 60;
		return false;
	}

	private void setSaveMovementInfo(int movementType, String movementTypeSub) {

		// commit writes synchronously, which the CommitPrefEdits suppression on the class allows
		// for.
		Editor s = sp.edit();

		s.putInt("i_select_run_movement_type", movementType);

		s.putString("i_select_run_movement_type_sub", movementTypeSub);

		s.commit();
	}

	/**
	 * Drops a five-character suffix from the pace text. Text of five characters or fewer leaves
	 * movementTypeSub unchanged.
	 */
	protected void setMovementPeisu(String data) {
		if (data == null || data.length() <= 5) {
			return;

		}
		movementTypeSub = data.substring(0, data.length() - 5);
	}

	/**
	 * Text longer than two characters loses its last two, so "10km" gives "10". Shorter text is
	 * matched against the half and full marathon strings, which give "21" and "42".
	 */
	protected void setMovementSelectKMSum(String data) {
		if (data == null || data.length() <= 2) {
			if (data.equals(getString(R.string.match_speed_banma))) {
				movementTypeSub = "21";
			} else if (data.equals(getString(R.string.match_speed_quanma))) {
				movementTypeSub = "42";
			}
			return;
		}

		movementTypeSub = data.substring(0, data.length() - 2);
	}

	/**
	 * Strips two characters, but only when the text is longer than three.
	 */
	protected void setMovementSelectJianFeiSum(String data) {
		if (data == null || data.length() <= 3) {
			return;
		}
		movementTypeSub = data.substring(0, data.length() - 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dat) {
		super.onActivityResult(requestCode, resultCode, dat);

		// Returns with no data, such as a cancel, are ignored and this activity stays open.
		if (requestCode == 1 && dat != null) {

			String strdata = dat.getStringExtra("strData");
			// Custom text is parsed with the same rules as the distance picker, and
			// movementTypeSub is not cleared first.
			movementType = MOVEMENTTYPEZIDINGYI;
			setMovementSelectKMSum(strdata);
			setSaveMovementInfo(movementType, movementTypeSub);

			tv_zidingyi.setText(strdata);
			Intent intent = new Intent(MovementSelectType.this, MainActivity.class);
			intent.putExtra("strType", getString(R.string.zidingyixunlian));
			intent.putExtra("strDate", strdata);

			setResult(1, intent);
			finish();
		}
	}
	
	/**
	 * Starts the analytics page on resume, and onPause ends it under the same name. The custom
	 * event is counted on every resume.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("选择运动模式"); // 统计页面
		MobclickAgent.onEvent(this, "选择运动模式"); // 这是一个自定义事件
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("选择运动模式");
	}

}
