/*
 * Shows a group's member ranking for a chosen period and lets the user sort it by distance or by
 * calories. A time tab picks day, week, month or total. The previous and next buttons move a
 * shared Calendar through the periods, rebuild the request date string and call
 * getRankedFromServer. That method posts a JSON body on a background thread and hands the reply to
 * a main-thread Handler, which parses two ordered lists and passes them to the adapter. The mode
 * tab only changes the adapter's ordering, and the info button opens a group screen whose result
 * can close this one.
 */
package com.zendera.powerbeats.lyuck.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.http.RequestParams;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.adapter.GroupRankedAdapter;
import com.zendera.powerbeats.lyuck.adapter.GroupRankedAdapter.OrderType;
import com.zendera.powerbeats.lyuck.bean.Rank;
import com.zendera.powerbeats.lyuck.util.Lunar;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.HttpUtil;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its buttons and as the checked-change listener for both radio
 * groups, so all UI events pass through onClick and onCheckedChanged.
 */
@SuppressLint({ "SimpleDateFormat", "UseValueOf" })
public class GroupRankedActivity extends Activity implements
		OnCheckedChangeListener, OnClickListener {
	private final static String TAG = GroupRankedActivity.class.getSimpleName();

	// Intent extra key read in onCreate and passed on unchanged to GroupInfoActivity.
	public final static String GROUP_ID = "group_id";
	// Boolean result extra from GroupInfoActivity; true makes onActivityResult finish this screen.
	public final static String IS_REMOVE_EXTRA = "is_remove";

	// Request code for GroupInfoActivity, matched again in onActivityResult.
	public final static int GROUP_IS_REMOVE_CODE = 17;

	private Button group_randed_back;
	private Button group_randed_info;
	private Button btn_group_time_last;
	private Button btn_group_time_next;

	private TextView tv_group_time;
	private RadioGroup group_randed_time_tabs;
	private RadioGroup group_randed_mode_tabs;

	private GroupRankedAdapter adapter;

	private String uid;// 当前用户uid
	private String token; // 当前用户token
	private String group_id;// 组id
	private ListView lv_member;
	// True while week or month is selected; a mode-tab change uses it to restore the period bar's
	// visibility.
	private Boolean isShow = false;

	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
	private SimpleDateFormat sdf_ri = new SimpleDateFormat("yyyyMMdd");
	// Same pattern as sdf_ri. It is used for last_date, which must stay yyyyMMdd because StrToDate
	// parses it with that pattern.
	private SimpleDateFormat sdf_zhou = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf_yue = new SimpleDateFormat("yyyyMM");
	// Anchor of the displayed period, shared by onClick and onCheckedChanged. After each week or
	// month step it sits on that period's first day, and the next step relies on this.
	private Calendar ca = Calendar.getInstance();
	// Last day of the displayed period as yyyyMMdd; the next button compares it with today so it
	// stops at the current period.
	private String last_date;
	// Server period key: yyyyMMdd for a day, "start-end" of two yyyyMMdd dates for a week, yyyyMM
	// for a month, and "1" for total.
	private String selectDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_ranked);

		// Missing credentials become empty strings and are still sent with every request.
		SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		uid = sp.getString("i_uid", "");
		token = sp.getString("token", "");

		Intent intent = getIntent();
		group_id = intent.getStringExtra(GroupRankedActivity.GROUP_ID);
		// 捕获运行错误
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				// The report text puts the SDK level, the device model and the full stack trace
				// each on its own line.
				String version = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String trace = sw.toString();
				Log.d("----[ERROR]----", "----"+sw.toString());
				// 发邮件
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bugreport@support.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
						+ version + "Model is " + model
						+ trace);
				// The finally block makes sure the saved application handler still runs even if
				// starting the mail composer throws.
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(t, e);
				}
			}
		});

		addWidget();
	}

	/** 添加控件 */
	private void addWidget() {
		findViewById(R.id.group_randed_time).setVisibility(View.GONE);
		group_randed_back = (Button) findViewById(R.id.group_randed_back);
		group_randed_back.setOnClickListener(this);
		group_randed_info = (Button) findViewById(R.id.group_randed_info);
		group_randed_info.setOnClickListener(this);
		tv_group_time = (TextView) findViewById(R.id.tv_group_time);
		tv_group_time.setOnClickListener(this);
		btn_group_time_last = (Button) findViewById(R.id.btn_group_time_last);
		btn_group_time_last.setOnClickListener(this);
		btn_group_time_next = (Button) findViewById(R.id.btn_group_time_next);
		btn_group_time_next.setOnClickListener(this);

		group_randed_time_tabs = (RadioGroup) findViewById(R.id.group_randed_time_tabs);
		group_randed_time_tabs.setOnCheckedChangeListener(this);

		group_randed_mode_tabs = (RadioGroup) findViewById(R.id.group_randed_mode_tabs);
		group_randed_mode_tabs.setOnCheckedChangeListener(this);

		lv_member = (ListView) findViewById(R.id.lv_member);
		// distances and calories are still null here; only the Handler fills them.
		adapter = new GroupRankedAdapter(this, distances, calories,
				OrderType.DISTANCE_ORDER);
		lv_member.setAdapter(adapter);

		// The initial state matches the day period: the label, last_date and the request key are
		// all set to today before the first fetch.
		tv_group_time.setText(sdf.format(Calendar.getInstance().getTime()));
		last_date = sdf_zhou.format(Calendar.getInstance().getTime());
		selectDate = sdf_ri.format(Calendar.getInstance().getTime());
		getRankedFromServer(selectDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_randed_back:
			Log.d(TAG, "----[group_randed_back]----");
			finish();
			break;
		// Logs only; the title has no click action here.
		case R.id.group_randed_title:
			Log.d(TAG, "----[group_randed_title]----");
			break;
		case R.id.group_randed_info:
			Log.d(TAG, "----[group_randed_info]----");
			Intent intent = new Intent(this, GroupInfoActivity.class);
			intent.putExtra(GroupRankedActivity.GROUP_ID, group_id);
			// The screen's reply is handled in onActivityResult.
			this.startActivityForResult(intent, GROUP_IS_REMOVE_CODE);
			break;
		case R.id.btn_group_time_last:
			Log.d(TAG, "----[btn_group_time_last]----");
			// Each branch moves ca one period back and rebuilds the label, last_date and
			// selectDate before the fetch below.
			switch (group_randed_time_tabs.getCheckedRadioButtonId()) {
			case R.id.rb_group_today:
				ca.add(Calendar.DAY_OF_YEAR, -1);
				tv_group_time.setText(sdf.format(ca.getTime()));
				last_date = sdf_zhou.format(ca.getTime());
				selectDate = sdf_ri.format(ca.getTime());
				break;
			case R.id.rb_group_week:
				// Where weeks start on Sunday, with ca on the Sunday that starts the shown week:
				// going to Sunday and then back one day gives the previous Saturday as the end.
				// Going to Sunday again gives that week's start, so the previous Sunday through
				// Saturday is selected.
				ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				ca.add(Calendar.DAY_OF_WEEK, -1);
				String end = sdf_zhou.format(ca.getTime());
				last_date = end;
				String dw_2 = sdf.format(ca.getTime());
				ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String start = sdf_zhou.format(ca.getTime());
				String dw_1 = sdf.format(ca.getTime());
				tv_group_time.setText(dw_1 + "--" + dw_2);
				selectDate = start + "-" + end;
				break;
			case R.id.rb_group_month:
				// With ca on day 1 of the shown month, minus one day gives the last day of the
				// previous month as the end, and day 1 then gives its start. The key is that
				// month's yyyyMM.
				ca.set(Calendar.DAY_OF_MONTH, 1);
				ca.add(Calendar.DAY_OF_MONTH, -1);
				String dm_2 = sdf.format(ca.getTime());
				last_date = sdf_zhou.format(ca.getTime());
				ca.set(Calendar.DAY_OF_MONTH, 1);
				String dm_1 = sdf.format(ca.getTime());
				tv_group_time.setText(dm_1 + "--" + dm_2);
				selectDate = sdf_yue.format(ca.getTime());
				break;
			// Total has no dates, so ca and last_date keep their values.
			case R.id.rb_group_total:
				selectDate = "1";
				break;
			}
			getRankedFromServer(selectDate);
			break;
		case R.id.btn_group_time_next:
			// Today's yyyyMMdd, compared with last_date.
			String newdatestr = sdf_zhou.format(new Date(System
					.currentTimeMillis()));
			Long newlong = new Date(System.currentTimeMillis()).getTime();

			// If last_date cannot be parsed, StrToDate returns null, lastlong stays 0 and diff is
			// negative, so only the string check can block.
			Date newdate = StrToDate(last_date);
			Long lastlong = 0L;

			if (newdate != null) {
				lastlong = newdate.getTime();
			}
			// diff > 0 means the period's last day, at midnight, is still after now, so the
			// current period is already shown.
			long diff = lastlong - newlong;
			switch (group_randed_time_tabs.getCheckedRadioButtonId()) {
			case R.id.rb_group_today:
				// For example, on the day tab showing today, last_date equals newdatestr, so a
				// toast is shown and no request is sent.
				if (newdatestr.equals(last_date)) {
					Toast.makeText(this, R.string.group_runked_not_notes,
							Toast.LENGTH_SHORT).show();

					return;
				} else {
					if (diff > 0) {
						Toast.makeText(this, R.string.group_runked_not_notes,
								Toast.LENGTH_SHORT).show();
						return;
					}
					ca.add(Calendar.DAY_OF_YEAR, 1);
					tv_group_time.setText(sdf.format(ca.getTime()));
					selectDate = sdf_ri.format(ca.getTime());
					last_date = sdf_zhou.format(ca.getTime());
				}

				break;
			case R.id.rb_group_week:
				if (newdatestr.equals(last_date)) {
					Toast.makeText(this, R.string.group_runked_not_notes,
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (diff > 0) {
						Toast.makeText(this, R.string.group_runked_not_notes,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// ca sits on the Sunday that starts the shown week. Moving two weeks forward
					// and then doing the same Sunday, minus one day and Sunday steps lands on the
					// week right after the shown one.
					ca.add(Calendar.WEEK_OF_YEAR, 2);
					ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					ca.add(Calendar.DAY_OF_WEEK, -1);
					String end1 = sdf_zhou.format(ca.getTime());
					last_date = end1;
					String dw_21 = sdf.format(ca.getTime());
					ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					String start1 = sdf_zhou.format(ca.getTime());
					String dw_11 = sdf.format(ca.getTime());
					tv_group_time.setText(dw_11 + "--" + dw_21);
					selectDate = start1 + "-" + end1;
				}

				break;
			case R.id.rb_group_month:
				if (newdatestr.equals(last_date)) {
					Toast.makeText(this, R.string.group_runked_not_notes,
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (diff > 0) {
						Toast.makeText(this, R.string.group_runked_not_notes,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// ca sits on day 1 of the shown month. Moving two months forward to day 1 and
					// then back one day gives the last day of the following month; day 1 then
					// gives its start.
					ca.add(Calendar.MONTH, 2);
					ca.set(Calendar.DAY_OF_MONTH, 1);
					ca.add(Calendar.DAY_OF_MONTH, -1);
					String dm_21 = sdf.format(ca.getTime());
					last_date = sdf_zhou.format(ca.getTime());
					ca.set(Calendar.DAY_OF_MONTH, 1);
					String dm_11 = sdf.format(ca.getTime());
					tv_group_time.setText(dm_11 + "--" + dm_21);
					selectDate = sdf_yue.format(ca.getTime());
				}

				break;
			// Total has no guard, so each press repeats the same request.
			case R.id.rb_group_total:
				selectDate = "1";
				break;
			}
			getRankedFromServer(selectDate);
			break;
		}

		// Runs after every click, including back, and only logs.
		Lunar lunar = new Lunar(ca);
		Log.d(TAG, "----[" + lunar + "]----");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Hides the period bar first; each time-tab branch below sets it again.
		findViewById(R.id.group_randed_time).setVisibility(View.GONE);
		if (group_randed_time_tabs.getId() == group.getId()) {
			// Switching the time tab always starts again from the current date and drops any
			// earlier navigation.
			ca.setTime(new Date(System.currentTimeMillis()));
			switch (checkedId) {
			case R.id.rb_group_today:
				Log.d(TAG, "----[rb_group_today]----");
				findViewById(R.id.group_randed_time).setVisibility(View.GONE);
				tv_group_time.setText(sdf.format(ca.getTime()));
				last_date = sdf_zhou.format(ca.getTime());
				selectDate = sdf_ri.format(ca.getTime());
				isShow = false;
				break;
			case R.id.rb_group_week:
				Log.d(TAG, "----[rb_group_week]----");
				findViewById(R.id.group_randed_time).setVisibility(View.VISIBLE);
				// For example, on a Wednesday where weeks start on Sunday: adding one week, going
				// to Sunday and going back one day gives this week's Saturday as the end. Going to
				// Sunday again gives this week's start.
				ca.add(Calendar.WEEK_OF_YEAR, 1);
				ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				ca.add(Calendar.DAY_OF_WEEK, -1);
				String end = sdf_zhou.format(ca.getTime());
				last_date = end;
				String dw_2 = sdf.format(ca.getTime());
				ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String start = sdf_zhou.format(ca.getTime());
				String dw_1 = sdf.format(ca.getTime());
				tv_group_time.setText(dw_1 + "--" + dw_2);
				selectDate = start + "-" + end;
				isShow = true;
				break;
			case R.id.rb_group_month:
				Log.d(TAG, "----[rb_group_month]----");
				findViewById(R.id.group_randed_time).setVisibility(View.VISIBLE);
				// For example, from the 11th: adding one month gives the 11th of the next month,
				// day 1 and minus one day give the last day of this month, and day 1 then gives
				// this month's start.
				ca.add(Calendar.MONTH, 1);
				ca.set(Calendar.DAY_OF_MONTH, 1);
				ca.add(Calendar.DAY_OF_MONTH, -1);
				String dm_2 = sdf.format(ca.getTime());
				last_date = sdf_zhou.format(ca.getTime());
				ca.set(Calendar.DAY_OF_MONTH, 1);
				String dm_1 = sdf.format(ca.getTime());
				tv_group_time.setText(dm_1 + "--" + dm_2);
				selectDate = sdf_yue.format(ca.getTime());
				isShow = true;
				break;
			// Total leaves ca at now and last_date as it was.
			case R.id.rb_group_total:
				Log.d(TAG, "----[rb_group_total]----");
				this.selectDate = "1";
				findViewById(R.id.group_randed_time).setVisibility(View.GONE);
				isShow = false;
				break;
			}
			getRankedFromServer(selectDate);
		} else if (group_randed_mode_tabs.getId() == group.getId()) {
			// A mode change only reorders the current data, with no request, and restores the
			// period bar from isShow.
			switch (checkedId) {
			case R.id.group_randed_distance:
				adapter.setOrderType(OrderType.DISTANCE_ORDER);
				if (isShow) {
					findViewById(R.id.group_randed_time).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.group_randed_time).setVisibility(
							View.GONE);
				}
				break;
			case R.id.group_randed_calorie:
				adapter.setOrderType(OrderType.CALORIE_ORDER);
				if (isShow) {
					findViewById(R.id.group_randed_time).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.group_randed_time).setVisibility(
							View.GONE);
				}
				break;
			}
		}
	}

	// Created on the main thread during field setup, so handleMessage runs there and may touch
	// views.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before parsing, whatever the reply is.
			dissmissProgressDialog();
			switch (msg.what) {
			case 1:
				// A null reply leaves the lists and the adapter as they were.
				if (msg.obj != null) {
					JSONObject result;
					try {
						result = new JSONObject(msg.obj.toString());
						// If "ret" is missing, getInt throws, and the catch below handles it.
						int resultCode = result.getInt("ret");

						if(distances!=null){
							distances.clear();
							calories = null;
						}

						if(distances!=null){
							distances.clear();
							calories = null;
						}
						// When ret is 0 the adapter gets no new data, although distances was
						// emptied above.
						if (resultCode == 0) {
						    // 获取结果错误
						} else {
							distances = new ArrayList<Rank>();
							calories = new ArrayList<Rank>();
							JSONObject data = result.getJSONObject("data");
							Log.e("", "----------data==" + data);
							JSONArray d_o = data.getJSONArray("distance_order");
							JSONArray c_o = data.getJSONArray("calorie_order");
							JSONObject mInfo = data
									.getJSONObject("members_names");
							// Each entry is split on ':', with the value at [1] and the member key
							// at [2]. For example "x:12.5:42" gives 12.5 and looks up "user::42".
							// Entries with no member record are skipped, but the rank stays i + 1,
							// so numbers follow server order even with gaps.
							for (int i = 0; d_o != null && i < d_o.length(); i++) {
								String dis[] =d_o.getString(i).split(":");
								String pic = null;
								String url = null;
								if(mInfo.isNull("user::"+dis[2]))continue;
								JSONObject user = mInfo.getJSONObject("user::"+dis[2]);
									if(!user.isNull("pic_path"))pic = user.getString("pic_path");
									if(!user.isNull("full_pic_path"))url = user.getString("full_pic_path");
									// A distance rank fills the distance slot and leaves the
									// calorie slot null; the calorie loop below does the reverse.
									Rank rank = new Rank(user.getString("uid"), i + 1,
											user.getString("nickname"), new Double(
													dis[1]), null,pic,url);
									distances.add(rank);

							}
							for (int i = 0; c_o != null && i < c_o.length(); i++) {
								String dis[] =c_o.getString(i).split(":");
								String pic = null;
								String url = null;
								if(mInfo.isNull("user::"+dis[2]))continue;
								JSONObject user = mInfo.getJSONObject("user::"+dis[2]);
									if(!user.isNull("pic_path"))pic = user.getString("pic_path");
									if(!user.isNull("full_pic_path"))url = user.getString("full_pic_path");
									Rank rank = new Rank(user.getString("uid"), i + 1,
											user.getString("nickname"), null, new Double(dis[1]),pic,url);
									calories.add(rank);
							}
							// The order type follows the checked mode tab, so a reply keeps the
							// user's sort choice. An empty server array is passed as null.
							if(group_randed_mode_tabs.getCheckedRadioButtonId()==R.id.group_randed_distance){
								adapter.setRanked(d_o.length()==0?null:distances, c_o.length()==0?null:calories, OrderType.DISTANCE_ORDER);
							}else{
								adapter.setRanked(d_o.length()==0?null:distances, c_o.length()==0?null:calories, OrderType.CALORIE_ORDER);
							}
						}
					} catch (JSONException e) {
						// On a parse failure the adapter is not updated.
						e.printStackTrace();
					}

					dissmissProgressDialog();
				}
				break;
			}
		}
	};
	// Filled only by the Handler, which creates new lists on each reply with a nonzero ret.
	private List<Rank> distances = null;
	private List<Rank> calories = null;

	// Shows the loading dialog, builds the JSON body from the saved credentials, group id and
	// period key, and sends it on a new thread. Each call starts its own thread, and every reply
	// updates the adapter, so the last reply to arrive is what is shown.
	public void getRankedFromServer(String select_date) {
		showProgressDialog("");

		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("groupid", group_id);
			jsonObject.put("select_date", select_date);
			LyuckDebug.showLog("--LYUCK--groupid=" + group_id + ", select_date=" + select_date);
			LyuckDebug.showLog("--LYUCK--https://api.rankserver.example/group/get_ph");
			params.setBodyEntity(new StringEntity(jsonObject.toString(),
					"UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Captured after all put calls; the worker thread sends this string.
		final String strJson = jsonObject.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				Message mess = new Message();
				// Blocks only this worker thread; the result may be null, which the Handler
				// ignores.
				mess.obj = HttpUtil.SendRequest(CommonURL.get_ph, strJson);
				mess.what = 1;
				handler.sendMessage(mess);
				// 已排队的消息处理完就结束循环, 线程随之退出
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	// Created on demand by showProgressDialog.
	private LoadingDialog progDialog;

	// The first call only creates the dialog, and not while the activity is finishing; later calls
	// show it if it is hidden.
	private void showProgressDialog(String str) {
		if (progDialog == null) {
			if (!this.isFinishing()) {
				progDialog = new LoadingDialog(this);
			}
		} else if (!progDialog.isShowing()) {
			progDialog.show();
		}
	}

	private void dissmissProgressDialog() {
		// Does nothing when there is no dialog or it is already hidden, so the Handler can call it
		// twice per reply.
		if (null != progDialog && progDialog.isShowing()) {
			progDialog.dismiss();
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply from the info screen is acted on.
		if (requestCode == GROUP_IS_REMOVE_CODE && resultCode == Activity.RESULT_OK) {
			boolean isRemove = data.getBooleanExtra(IS_REMOVE_EXTRA, false);
			if(isRemove){
				finish();
			}
		}
	}

	// Uses a new formatter on each call. A parse failure is logged and gives null, which the next
	// button treats as time 0.
	public static Date StrToDate(String str) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause; page start and end use the same page name so the analytics can
		// match them.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("群组排行");
		MobclickAgent.onEvent(this, "群组排行");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("群组排行");
	}
}
