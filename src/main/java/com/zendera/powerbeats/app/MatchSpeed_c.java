/*
 * Shows a per-kilometre comparison between the user and a PK opponent, with total time, average
 * pace and average speed for each side and a chart of each kilometre. The Intent's "tag" picks the
 * source of the rows: a server fetch through Get_pk_result_Thread, a serialized list passed in, or
 * the application-wide matchdatalist. Fetched JSON arrives in mhandler, which rebuilds mlist and
 * calls showView; showView runs calcSummary and adds a DrawTreeView over the same mlist. The PK
 * button either broadcasts a PK start and seeds matchdatalist from race_times, or opens
 * MatchSpeed_a and refetches in onActivityResult.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.MatchSpeedData;
import com.zendera.powerbeats.thread.Get_pk_result_Thread;
import com.zendera.powerbeats.util.PkTypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极速测试 结果显示 c 界面
 */
@SuppressLint("DefaultLocale")
public class MatchSpeed_c extends Activity {

	public static final int TAG_LAST_MOVEMENT = 101;// 上一次运动
	public static final int TAG_RUN_MOVEMENT = 102;// 运动中
	public static final int TAG_SELECTGAME_MOVEMENT = 103;// 比赛开始
	public static final int TAG_MATCH_A_MOVEMENT = 104;// 开始极限配速

	private ImageView back_imageview;// 返回
	private LinearLayout linearLayout_content;
	private TextView textView_pkname;
	private TextView textView_username;
	private TextView textView_pk;

	private TextView textView_a_total_time;
	private TextView textView_a_per_speed_time;
	private TextView textView_a_per_speed_km;

	private TextView textView_b_total_time;
	private TextView textView_b_per_speed_time;
	private TextView textView_b_per_speed_km;

	/**
	 * Mode from the Intent; -1 when the extra is absent, which skips the whole setup switch in
	 * initView.
	 */
	private int tag;
	private TextView tv_title;
	private int matchtype = 1;// 比赛模式
	private String pkname = "";
	private String uid = "";
	
	/**
	 * The user's own "race_N" times from the latest server response; reset to null on each
	 * successful response, so setListMatchSpeedData only sees the newest data.
	 */
	private JSONObject race_times;
	
	/**
	 * Passed to DrawTreeView and read by mhandler to decide whether the user's own times go in the
	 * A or the B slot of each row.
	 */
	private int showTag = TAG_RUN_MOVEMENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_speed_c);
		// All four extras are read before initView because its click handlers and setup switch
		// depend on them.
		tag = this.getIntent().getIntExtra("tag", -1);
		matchtype = this.getIntent().getIntExtra("type", 1);
		pkname = this.getIntent().getStringExtra("name");
		uid = this.getIntent().getStringExtra("uid");
		initView();
	}

	private void initView() {
		back_imageview = (ImageView) findViewById(R.id.imageView_back);
		linearLayout_content = (LinearLayout) findViewById(R.id.linearLayout_content);
		textView_pkname = (TextView) findViewById(R.id.textView_pkname);
		textView_username = (TextView) findViewById(R.id.username);
		textView_pk = (TextView) findViewById(R.id.textView_pk);
		tv_title = (TextView) findViewById(R.id.match_c_title);
		textView_a_total_time = (TextView) findViewById(R.id.textView_a_total_time);
		textView_a_per_speed_time = (TextView) findViewById(R.id.textView_a_per_speed_time);
		textView_a_per_speed_km = (TextView) findViewById(R.id.textView_a_per_speed_km);

		textView_b_total_time = (TextView) findViewById(R.id.textView_b_total_time);
		textView_b_per_speed_time = (TextView) findViewById(R.id.textView_b_per_speed_time);
		textView_b_per_speed_km = (TextView) findViewById(R.id.textView_b_per_speed_km);
		back_imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		textView_pk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting a PK: the shared list is emptied and refilled with this user's times as
				// the opponent side, then both earlier match screens and this one are closed.
				if (tag == TAG_SELECTGAME_MOVEMENT) {
					Intent mIntent = new Intent("com.qiwo.bhald.action.pk");
					mIntent.putExtra("type", matchtype);
					mIntent.putExtra("name", pkname);
					mIntent.putExtra("uid", uid);
					sendBroadcast(mIntent);
					PowerbeatsApplication.matchdatalist.clear();
					// Uses race_times, which is only set once mhandler has handled a response;
					// before that nothing is added.
					setListMatchSpeedData();
					PowerbeatsApplication
							.finishActivity("MatchSpeed_a");
					PowerbeatsApplication
							.finishActivity("MatchSpeed_b");
					finish();
				} else if (tag == TAG_LAST_MOVEMENT) {
					Intent mIntent = new Intent(MatchSpeed_c.this,
							MatchSpeed_a.class);
					mIntent.putExtra("tag", MatchSpeed_a.TAG_MATCH_C_MOVEMENT);
					// onActivityResult reacts to resultCode 101, not to this request code.
					startActivityForResult(mIntent, 101);
				}

			}
		});
		tv_title.setText(PkTypeUtil.getNumberType(MatchSpeed_c.this,
				matchtype + ""));// 匹配比赛
		if (tag != -1) {
			switch (tag) {
			case TAG_SELECTGAME_MOVEMENT:// 开始比赛
				showTag = TAG_SELECTGAME_MOVEMENT;
				textView_pk.setText(R.string.match_speed_c_start_PK);
				new Thread(new Get_pk_result_Thread(MatchSpeed_c.this,
						mhandler, 100, matchtype, uid)).start();
				break;
			case TAG_LAST_MOVEMENT:// 上一次的
				textView_pk.setText(R.string.add_how);
				// Rows come from the "list" extra; a missing extra leaves mlist empty, and
				// showView then adds a chart with no rows and leaves the summary fields unchanged.
				mlist.clear();
				List<MatchSpeedData> mlists = (List<MatchSpeedData>) getIntent()
						.getSerializableExtra("list");
				if (mlists != null) {
					mlist.addAll(mlists);
				}
				if (mlist.size() > 0) {
					textView_username.setText(mlist.get(0).getA_nickname());
					textView_pkname.setText(mlist.get(0).getB_nickname());
				}
				showView();
				break;
			case TAG_RUN_MOVEMENT:// 运动
				textView_pk.setVisibility(View.GONE);
				textView_pkname.setText(pkname);
				// Only draws when the shared list already holds rows; otherwise the screen stays
				// empty apart from the opponent name.
				if (PowerbeatsApplication.matchdatalist.size() > 0) {
					mlist.addAll(PowerbeatsApplication.matchdatalist);
					showView();
				}
				break;
			}
		}
	}
	
	private void setListMatchSpeedData(){
		int b_time = 0;// 对方打成时间
		if(null!=race_times){
			// Keys are read as "race_1" to "race_n", where n is the number of keys in the object.
			for (int i = 0; i < race_times.length(); i++) {
				int index = i+1;
				// A null or absent key leaves b_time at the previous entry's value, for example
				// race_1 = 300 and race_2 null give both entries 300.
				if (!race_times.isNull("race_" + index)) {
					try {
						b_time = race_times
								.getInt("race_" + index);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				MatchSpeedData msd = new MatchSpeedData();
				msd.setIndex(index);
				msd.setB_time(b_time);
				msd.setB_nickname(PowerbeatsApplication.pk_name);
				PowerbeatsApplication.matchdatalist.add(msd);
			}
		}
	}

	List<MatchSpeedData> mlist = new ArrayList<MatchSpeedData>();

	@SuppressLint("HandlerLeak")
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be non-null here; the body runs only for a non-empty response whose
			// "ret" is 1.
			String responseText = msg.obj.toString();
			if (!TextUtils.isEmpty(responseText)) {
				if (msg.what == 100) {
					try {
						JSONObject json = new JSONObject(responseText);
						Log.e("", "返回参数===" + json);
						int ret = json.getInt("ret");
						if (ret == 1) { // 数据获取成功
							JSONObject pk_race = null;
							JSONObject pk_race_times = null;
							race_times = null;
							int pk_size = 0, size = 0;
							String pk_name = "";
							String name = "";
							int b_time = 0, a_time = 0;// 对方、我们的打成时间
							int b_total_time = 0;
							JSONObject race = null;
							// The opponent's times come from data.pk_user.pk_race_time and the
							// user's own from data.my_data.race_time; either block may be absent.
							if (!json.getJSONObject("data").isNull("pk_user")) {
								pk_race = json.getJSONObject("data").getJSONObject("pk_user");
								if(!pk_race.isNull("pk_race_time")){
									pk_race_times = pk_race.getJSONObject("pk_race_time");
									pk_size = pk_race_times.length();
								}
							}
							if (!json.getJSONObject("data").isNull("my_data")) {
								race = json.getJSONObject("data").getJSONObject("my_data");
								if(!race.isNull("race_time")){
									race_times = race.getJSONObject("race_time");
									// The raw race_time JSON text is also kept on the application
									// object for other screens.
									PowerbeatsApplication.pk_race_time = race.getString("race_time");
									size = race_times.length();
								}
							}
							// Row count is the larger of the two key counts; for example 5 own and
							// 3 opponent entries give 5 rows, with missing times left at 0.
							if(pk_size>=size){
								size = pk_size;
							}
							mlist.clear();
							for (int i = 0; i < size; i++) {
								int index = i+1;
								b_time = 0;
								a_time = 0;
								if(null!=pk_race_times){
									if (!pk_race_times.isNull("race_"
											+ index)) {
										b_time = pk_race_times
												.getInt("race_" + index);
									}
								}
								if(null!=race_times){
									if (!race_times.isNull("race_"
											+ index)) {
										a_time = race_times
												.getInt("race_" + index);
									}
								}
								if(null!=pk_race){
									if (!pk_race.isNull("pk_Name")) {
										pk_name = pk_race.getString("pk_Name");
									}
								}
								if(null!=race){
									if (race.isNull("username")) {
										name = "";
									} else {
										name = race.getString("username");
									}
								}
								MatchSpeedData msd = new MatchSpeedData();// 数据bean申明
								msd.setIndex(index);// 比赛记录序号
								// When starting a PK, the user's own time and name fill the B
								// side; in the other modes the user is A and the opponent is B.
								if(showTag == TAG_SELECTGAME_MOVEMENT){
									msd.setB_time(a_time);
									msd.setB_nickname(name);
									textView_pkname.setText(name);
								}else{
									msd.setA_time(a_time);
									msd.setA_nickname(name);
									b_total_time += b_time;
									msd.setB_time(b_time);
									msd.setB_nickname(pk_name);
									textView_pkname.setText(pk_name);
									textView_username.setText(name);
								}
								mlist.add(msd);
								// The application's pk_name ends up as the user's own name, which
								// setListMatchSpeedData later puts on each row as the B nickname.
								PowerbeatsApplication.pk_name = name;
							}
							// Each call adds another chart view; only removeAllViewsData clears
							// the earlier ones.
							showView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private List<MatchSpeedData> getListData() {
		MatchSpeedData msd1 = new MatchSpeedData();
		msd1.setIndex(1);
		msd1.setA_time(12);
		msd1.setB_time(100);
		mlist.add(msd1);
		MatchSpeedData msd2 = new MatchSpeedData();
		msd2.setIndex(2);
		msd2.setA_time(340);
		msd2.setB_time(340);
		mlist.add(msd2);
		MatchSpeedData msd3 = new MatchSpeedData();
		msd3.setIndex(3);
		msd3.setA_time(370);
		msd3.setB_time(400);
		mlist.add(msd3);
		MatchSpeedData msd4 = new MatchSpeedData();
		msd4.setIndex(4);
		msd4.setA_time(390);
		msd4.setB_time(460);
		mlist.add(msd4);
		MatchSpeedData msd5 = new MatchSpeedData();
		msd5.setIndex(5);
		msd5.setA_time(610);
		msd5.setB_time(640);
		mlist.add(msd5);
		for (int i = 0; i < 10; i++) {
			MatchSpeedData msd_xx = new MatchSpeedData();
			msd_xx.setIndex(i + 6);
			msd_xx.setA_time(490);
			msd_xx.setB_time(560);
			mlist.add(msd_xx);
		}
		return mlist;
	}

	/**
	 * 计算展示数据
	 */
	private void calcSummary() {
		int lcount = mlist.size();
		if (lcount == 0) {
			return;
		}

		// Each row counts as one kilometre, so the row count is the distance.
		int km = lcount;
		int a_total_time = 0;
		int b_total_time = 0;

		for (MatchSpeedData m : mlist) {
			a_total_time += m.getA_time();
			b_total_time += m.getB_time();
		}

		// Seconds split into h:m:s, for example 3725 s gives 1, 2 and 5, shown as "01:02:05".
		int a_t_hour = a_total_time / 60 / 60;
		int a_t_minute = (a_total_time - a_t_hour * 60 * 60) / 60;
		int a_t_second = a_total_time - a_t_hour * 60 * 60 - a_t_minute * 60;
		String a_total_time_str = String.format("%02d:%02d:%02d", a_t_hour,
				a_t_minute, a_t_second);

		int b_t_hour = b_total_time / 60 / 60;
		int b_t_minute = (b_total_time - b_t_hour * 60 * 60) / 60;
		int b_t_second = b_total_time - b_t_hour * 60 * 60 - b_t_minute * 60;
		String b_total_time_str = String.format("%02d:%02d:%02d", b_t_hour,
				b_t_minute, b_t_second);

		// Average pace in whole seconds per km; for example 900 s over 3 rows gives 300, shown as
		// 05' 00''.
		int a_second_per = a_total_time == 0 ? 0 : a_total_time / km;
		int a_per_minute = a_second_per / 60;
		int a_per_second = a_second_per - a_per_minute * 60;
		String a_per_str = String.format("%02d' %02d''/"
				+ getString(R.string.match_speed_c_km), a_per_minute,
				a_per_second);

		// No zero check is needed here because km is at least 1 after the early return.
		int b_second_per = b_total_time / km;
		int b_per_minute = b_second_per / 60;
		int b_per_second = b_second_per - b_per_minute * 60;
		String b_per_str = String.format("%02d' %02d''/"
				+ getString(R.string.match_speed_c_km), b_per_minute,
				b_per_second);

		// km/h as distance over hours; for example 3 km in 900 s gives (3000 / 0.25) / 1000 =
		// 12.00, while a zero total shows 0.00 instead of dividing by zero.
		float a_per_speed = a_total_time == 0 ? 0 : ((km * 1.0f * 1000) / ((a_total_time * 1.0f) / 3600)) / 1000;
		float b_per_speed = b_total_time == 0 ? 0 : ((km * 1.0f * 1000) / ((b_total_time * 1.0f) / 3600)) / 1000;

		textView_a_total_time.setText(a_total_time_str);
		textView_b_total_time.setText(b_total_time_str);
		textView_a_per_speed_time.setText(a_per_str);
		textView_b_per_speed_time.setText(b_per_str);
		System.out.println("a_per_speed=" + a_per_speed);
		textView_a_per_speed_km
				.setText(String.format(
						"%1$.2f" + getString(R.string.matchspeed_km_h),
						a_per_speed));
		textView_b_per_speed_km
				.setText(String.format(
						"%1$.2f" + getString(R.string.matchspeed_km_h),
						b_per_speed));

	}

	/**
	 * 上一次PK
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 101) {
			// The local matchtype and uid shadow the fields, so the fields set in onCreate keep
			// their values; the uid here is read from the "i_user" preferences.
			int matchtype = data.getIntExtra("type", 0);
			SharedPreferences preferences = getSharedPreferences("i_user", MODE_PRIVATE);
			String uid = preferences.getString("i_uid", "");
			// Clears the old chart and texts first, because showView appends rather than replaces.
			removeAllViewsData();
			String str = getResources().getString(R.string.history);
			tv_title.setText(PkTypeUtil.getNumberType(MatchSpeed_c.this, matchtype + "") + str);
			// With this showTag, mhandler places the user's own times on the A side of each row.
			showTag = TAG_MATCH_A_MOVEMENT;
			new Thread(new Get_pk_result_Thread(MatchSpeed_c.this, mhandler,
					100, matchtype, uid)).start();
		}
	}

	private void removeAllViewsData() {
		linearLayout_content.removeAllViews();
		textView_username.setText("");
		textView_pkname.setText("");
		textView_a_total_time.setText("");
		textView_a_per_speed_time.setText("");
		textView_a_per_speed_km.setText("");

		textView_b_total_time.setText("");
		textView_b_per_speed_time.setText("");
		textView_b_per_speed_km.setText("");
	}

	/**
	 * 显示圆点和线
	 */
	protected void showView() {
		// calcSummary returns early on an empty mlist, leaving the summary texts as they were.
		calcSummary();
		DrawTreeView view = new DrawTreeView(this, mlist, showTag);
		view.setMinimumHeight(500);
		view.setMinimumWidth(300);
		view.invalidate();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		linearLayout_content.addView(view, lp);
	}

}
