/*
 * Robolectric tests that drive the app's history, statistics, statistical-data, best-record and
 * pace-race screens from start to finish. Each test creates a fresh account through TestApp, then
 * places records either on the server through data/upload or straight into the local i_data table.
 * It then logs in through MainActivity, waits for the download toast, clicks the left-menu entries
 * and checks the text and bar values the screens show. The pace-race test also fakes a BLE band:
 * it adds a GATT service to the Robolectric shadow of BluetoothGatt and pushes characteristic
 * notifications through its callback. The helpers share the account, email and gatt fields, so
 * newUser must run before upload and login, and connectBand before bandSends.
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.zendera.powerbeats.Common.CommonRecord;
import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.db.DatabaseHepler;
import com.zendera.powerbeats.function.Movement;
import com.zendera.powerbeats.thread.Get_Rank_Thread;
import com.zendera.powerbeats.wheel.WheelView;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 历史、统计、最佳记录、配速赛 (PK), 都从左侧菜单进入, 数据经服务器 data/upload -> 应用下载
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryStatsTest {

	/**
	 * JSON returned by TestApp.newUser; uid and global_sesison.token are read from it by upload,
	 * race/get_result queries and the band helpers.
	 */
	private JSONObject account;
	private String email;

	/**
	 * Static fields stay alive between tests in the same JVM, so without this a connection flag,
	 * BLE service or PK list left by one test would leak into the next.
	 */
	@Before
	public void reset() throws Exception {
		// 进程里的全局状态 (真机上随进程一起): 每个测试像新开的应用一样开始
		MainActivity.connectState = false;
		MainActivity.mBluetoothLeService = null;
		PowerbeatsApplication.matchlist.clear();
		PowerbeatsApplication.matchdatalist.clear();
		PowerbeatsApplication.pk_num_i = 0;
		// pkReceiver is a private static field, so it can only be cleared through reflection.
		java.lang.reflect.Field pk = Movement.class.getDeclaredField("pkReceiver");
		pk.setAccessible(true);
		pk.set(null, null);
	}

	/**
	 * Only flag-2 daily totals feed the history bars: the flag-4 run recorded today must not be
	 * added to today's bar.
	 */
	@Test
	public void historyShowsTheMonthsDailyTotalsAsBars() throws Exception {
		Calendar today = Calendar.getInstance();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		newUser("历史");
		// 今天的合计 (flag 2) 与一次跑步 (flag 4, 不进历史); 上个月的一天
		upload(day("d1", 2, today, 6000, 2000, 4000, 320, 7000, 2400, 9.0),
				day("r1", 4, today, 3000, 1000, 2000, 150, 3500, 1200, 9.0),
				day("d0", 2, lastMonth, 8000, 8000, 0, 410, 9000, 3600, 8.0));
		// Records are downloaded at login, so login must come after upload for the bars to contain
		// them.
		MainActivity main = login();
		main.findViewById(R.id.left_history).performClick();
		TestApp.waitFor(() -> main.findViewById(R.id.calories_bargraph) != null);
		assertEquals(main.getString(R.string.history), ((TextView) main.findViewById(R.id.title_text)).getText());
		TextView month = (TextView) main.findViewById(R.id.history_start_date_txt);
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", month.getText());

		// 第一页卡路里: 每天一根柱, 只有今天有值; 点今天的柱显示步行/跑步的公里数与占比
		int d = today.get(Calendar.DAY_OF_MONTH) - 1;
		BarGraph calories = (BarGraph) main.findViewById(R.id.calories_bargraph);
		// The graph always has 31 bars, whatever the length of the month.
		assertEquals(31, bars(calories).size());
		assertEquals(320, bars(calories).get(d).getValue());
		// This compares against a neighbouring day with no record: yesterday, or the 2nd when
		// today is the 1st, where d is 0.
		assertEquals(0, bars(calories).get(d == 0 ? 1 : d - 1).getValue());
		tapBar(calories, d == 0 ? 1 : d - 1);// 没有数据的一天: 不显示
		assertEquals("", text(main, R.id.histoy_walk_cal_km));
		tapBar(calories, d);
		// Shares come from the walk and run distances of d1: 2000 / 6000 gives 33% and 4000 / 6000
		// gives 67%, with kilometres shown to three decimals.
		assertEquals("2.000公里", text(main, R.id.histoy_walk_cal_km));
		assertEquals("4.000公里", text(main, R.id.histoy_run_cal_km));
		assertEquals("33%", text(main, R.id.histoy_walk_cal));
		assertEquals("67%", text(main, R.id.histoy_run_cal));

		// 翻到步数页, 再翻到距离页
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		TestApp.waitFor(() -> main.findViewById(R.id.step_bargraph) != null);
		// Page 1 plots Step_t of the daily total, which is 7000 for d1.
		assertEquals(7000, bars((BarGraph) main.findViewById(R.id.step_bargraph)).get(d).getValue());
		pager.setCurrentItem(2);
		TestApp.waitFor(() -> main.findViewById(R.id.distance_bargraph) != null);
		// Page 2 plots distance in metres, 6000 for d1.
		assertEquals(6000, bars((BarGraph) main.findViewById(R.id.distance_bargraph)).get(d).getValue());

		// 上一个月
		main.findViewById(R.id.history_start_date_back).performClick();
		TestApp.waitFor(() -> true);
		// Calendar.add clamps the day when the previous month is shorter, and the record was built
		// from that same clamped Calendar, so the bar index in the next check still matches.
		assertEquals(lastMonth.get(Calendar.YEAR) + "年" + (lastMonth.get(Calendar.MONTH) + 1) + "月", month.getText());
		pager.setCurrentItem(0);
		TestApp.waitFor(() -> true);
		java.util.List<Bar> prev = bars((BarGraph) main.findViewById(R.id.calories_bargraph));
		assertEquals(410, prev.get(lastMonth.get(Calendar.DAY_OF_MONTH) - 1).getValue());
		// 一月之前是上一年的十二月
		for (int i = 0; i < 12 && !month.getText().toString().endsWith("年12月"); i++) {
			// This steps back at most twelve times until the label reaches December. If today is
			// in March, lastMonth is February and two more clicks give January, then December of
			// the previous year. If today is in January, lastMonth is already December and the
			// loop does not run.
			main.findViewById(R.id.history_start_date_back).performClick();
		}
		// This proves the year rolls back when stepping before January.
		assertEquals((today.get(Calendar.YEAR) - 1) + "年12月", month.getText());
	}

	@Test
	public void statisticsListsTheMonthsRunsByDayAndOpensTheirReplay() throws Exception {
		// Fixed hours keep the two runs on the same day in a known order and make their clock
		// times predictable.
		Calendar morning = today(7, 0), evening = today(19, 0);
		Calendar lastMonth = today(9, 0);
		lastMonth.add(Calendar.MONTH, -1);
		newUser("统计");
		// Records a and b are runs today, d is today's daily total, and c is a run a month
		// earlier.
		upload(day("a", 4, morning, 5000, 1000, 4000, 300, 6000, 1800, 10.0),
				day("b", 4, evening, 800, 800, 0, 40, 1000, 600, 4.8),
				day("d", 2, morning, 5800, 1800, 4000, 340, 7000, 2400, 9.0),
				day("c", 4, lastMonth, 12000, 0, 12000, 700, 14000, 4000, 10.8));
		MainActivity main = login();
		// 同一手机上另一个账户的跑步记录不显示
		insert("99999", morning, 4, 9000, 500, 3000, 10.8);
		// The run for uid 99999 is inserted only after login, so it sits in the local database and
		// must be filtered by the logged-in uid.
		main.findViewById(R.id.left_statistical).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_right_statistical).getVisibility());
		TextView date = (TextView) main.findViewById(R.id.statistical_date);
		// The month label has the form year-month, with no zero padding on the month.
		assertEquals(morning.get(Calendar.YEAR) + "-" + (morning.get(Calendar.MONTH) + 1), date.getText());

		// 今天的两次跑步在一组里, 晚的在前; 当天合计 (flag 2) 不在其中
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.statustucal_listview);
		// Three rows means one day header followed by the two runs.
		TestApp.waitFor(() -> list.getChildCount() == 3);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(morning.get(Calendar.DAY_OF_MONTH) + "日," + WEEK[morning.get(Calendar.DAY_OF_WEEK) - 1],
				text(list.getChildAt(0), R.id.statistical_title));
		// Runs shorter than 1000 m are shown in metres, and longer ones in kilometres with one
		// decimal: 5000 gives "5.0KM".
		assertEquals("800米", text(list.getChildAt(1), R.id.statistical_item_tv_km));
		// Run b starts at 19:00 and lasts 600 s, so its end is 19:10.
		assertEquals("19:00-19:10", text(list.getChildAt(1), R.id.statistical_item_tv_time));
		assertEquals("5.0KM", text(list.getChildAt(2), R.id.statistical_item_tv_km));
		// The bean keeps the raw metre value as a string, not the formatted label.
		assertEquals("800", ((com.zendera.powerbeats.bean.StatisticalBean) list.getItemAtPosition(1)).getStatisticalAllKM());

		// 点一次跑步: 回放界面拿到它的数据
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		// The replay intent carries the raw fields of run a: 5000 m, 1800 s, 300 cal and 10.0
		// km/h.
		Intent replay = shadowOf(main).getNextStartedActivity();
		assertEquals(MovementStopActivity.class.getName(), replay.getComponent().getClassName());
		assertTrue(replay.getBooleanExtra("strTag", false));
		assertEquals(5000, replay.getIntExtra("strKm", 0));
		assertEquals(1800, replay.getIntExtra("strTime", 0));
		assertEquals(300, replay.getIntExtra("strCal", 0));
		assertEquals(10.0, replay.getDoubleExtra("strSpeed", 0), 0.001);

		// 日期选择: 上个月只有一次跑步; 没有跑步的月份提示暂无数据
		pickMonth(date, lastMonth);
		// Two rows are one header and the single run c; today's runs are no longer listed.
		TestApp.waitFor(() -> list.getChildCount() == 2);
		assertEquals("12.0KM", text(list.getChildAt(1), R.id.statistical_item_tv_km));
		Calendar empty = today(9, 0);
		// Three months back has no records, so the list is emptied and a toast is shown.
		empty.add(Calendar.MONTH, -3);
		pickMonth(date, empty);
		TestApp.waitFor(() -> true);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statisticalDataTotalsTheWeekAndTheMonthAndStepsBack() throws Exception {
		newUser("周统计");
		MainActivity main = login();
		// 本周一 (界面按周一到周日算) 两次跑步, 上周日一次
		Calendar mon = Calendar.getInstance();
		// Noon keeps the Monday records away from day boundaries when start times are worked out
		// from the end time.
		mon.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		mon.set(Calendar.HOUR_OF_DAY, 12);
		Calendar prev = (Calendar) mon.clone();
		prev.add(Calendar.DAY_OF_MONTH, -1);
		String uid = account.getString("uid");
		// The week total counts only flag-4 runs. Distance is 5000 + 3000 = 8.00 km and time is
		// (1800 + 600) / 60 = 40 min. Speed is the average (10.0 + 8.0) / 2 = 9.00, and calories
		// are 500. The flag-2 record is ignored.
		insert(uid, mon, 4, 5000, 300, 1800, 10.0);
		insert(uid, mon, 4, 3000, 200, 600, 8.0);
		insert(uid, prev, 4, 2000, 100, 900, 6.0);
		insert(uid, mon, 2, 9000, 600, 3000, 9.0);

		main.findViewById(R.id.left_statistical).performClick();
		main.findViewById(R.id.title_right_statistical).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(StatisticalDataActivity.class.getName(), next.getComponent().getClassName());
		// The captured intent is replayed into a real activity so the test reads what that screen
		// computes.
		StatisticalDataActivity data = Robolectric.buildActivity(StatisticalDataActivity.class, next).setup().get();
		assertTotals(data, "8.00", "40", "9.00", "500");

		// 本周之后没有记录; 上一周
		data.findViewById(R.id.statistical_data_next).performClick();
		// With no later week, a toast is shown and the totals stay on the current week.
		assertEquals("暂无记录", ShadowToast.getTextOfLatestToast());
		assertTotals(data, "8.00", "40", "9.00", "500");
		data.findViewById(R.id.statistical_data_up).performClick();
		// The previous week holds only the Sunday run: 2000 m, 900 / 60 = 15 min, 6.0 km/h and 100
		// cal.
		assertTotals(data, "2.00", "15", "6.00", "100");

		// 按月: 本月的跑步
		Calendar now = Calendar.getInstance();
		// Monday or the Sunday before it may fall in the previous month, so the expected month
		// totals depend on where they land.
		boolean monThisMonth = mon.get(Calendar.MONTH) == now.get(Calendar.MONTH);
		boolean prevThisMonth = prev.get(Calendar.MONTH) == now.get(Calendar.MONTH);
		((RadioButton) data.findViewById(R.id.rad_btn_muoth)).setChecked(true);
		// The label may carry a leading zero, such as "03月", which is stripped before comparing.
		assertEquals((now.get(Calendar.MONTH) + 1) + "月", text(data, R.id.tv_muoth).replaceFirst("^0", ""));
		// When both days are in this month the expected distance is 8 + 2, formatted as "10.00".
		assertEquals(String.format("%.2f", (monThisMonth ? 8 : 0) + (prevThisMonth ? 2 : 0) + 0.0),
				text(data, R.id.tv_km));
		assertEquals("" + ((monThisMonth ? 500 : 0) + (prevThisMonth ? 100 : 0)), text(data, R.id.tv_cal));
	}

	@Test
	public void recordShowsTheBestRunsFromTheServerAndSharesThem() throws Exception {
		Calendar before = today(8, 0), yesterday = today(8, 0);
		before.add(Calendar.DAY_OF_MONTH, -2);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		newUser("记录");
		// 两次距离训练: 完成的5公里 (最快, 最快一公里) 和10公里 (最远, 最久)
		upload(day("5k", 4, before, 5200, 0, 5200, 350, 6000, 1500, 12.5).put("Sports_mode", "2")
				.put("Race_type", "5").put("Mile_fast", "280"),
				day("10k", 4, yesterday, 10000, 0, 10000, 700, 12000, 3900, 9.2).put("Sports_mode", "2")
				.put("Race_type", "10").put("Mile_fast", "330"));
		// The best records are stored in shared preferences after login, and the record screen
		// reads them from there, so the test waits until the JSON is present.
		MainActivity main = login();
		TestApp.waitFor(() -> RuntimeEnvironment.getApplication()
				.getSharedPreferences(CommonRecord.RecordJsonDB, Context.MODE_PRIVATE)
				.getString(CommonRecord.RecordStr, null) != null);

		main.findViewById(R.id.left_record).performClick();
		assertEquals(main.getString(R.string.record), text(main, R.id.title_text));
		// Farthest and longest come from the 10 km run. 10000 m is shown as "10.00", and 3900 s is
		// 65 min, shown as "65' 00''".
		assertEquals(date(yesterday), text(main, R.id.tv_record_date_zuiyuan));
		assertEquals("10.00", text(main, R.id.tv_record_zuiyuan_nub));
		assertEquals("65' 00''", text(main, R.id.tv_record_zuichang_nub));
		assertEquals(date(before), text(main, R.id.tv_record_date_zuikuai));
		// Fastest speed and fastest kilometre come from the 5 km run's Speed_t and Mile_fast.
		assertEquals("12.5", text(main, R.id.tv_record_zuikuai_nub));
		assertEquals("280", text(main, R.id.tv_record_kmzuikuai_nub));
		assertEquals(date(before), text(main, R.id.tv_record_date_5));
		// Race times use Duration_t. 1500 s gives 25' 00'', and 3900 s goes past an hour, so it is
		// shown with an hour part as "1时05' 00''".
		assertEquals("25' 00''", text(main, R.id.tv_record_time_5));
		assertEquals("1时05' 00''", text(main, R.id.tv_record_time_10));
		// 没跑过的半马、全马空着
		assertEquals("", text(main, R.id.tv_record_time_banma));
		assertEquals("", text(main, R.id.tv_record_date_quanma));

		// 标题栏的分享: 截屏交给系统分享
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_right_record).getVisibility());
		// Sharing goes through a chooser intent that wraps the actual share intent.
		main.findViewById(R.id.title_right_record).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("分享", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("乐跑运动图片"));
		// The stream Uri must point to a non-empty file, so the screenshot really was written.
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void paceRaceRanksRunnersAndRacesTheChosenOneToTheEnd() throws Exception {
		// 两个别的跑者跑过5公里赛 (race_type 4)
		JSONObject rival = race("对手", 300, 305, 310, 312, 313);
		race("路人", 330, 340, 340, 345, 345);
		newUser("我");
		MainActivity main = login();
		// The band must be connected before the run screen opens, so that bandSends can reach it
		// later.
		connectBand(main);

		main.findViewById(R.id.left_matchspeed).performClick();
		ListView races = (ListView) main.findViewById(R.id.listview_match);
		TestApp.waitFor(() -> races.getChildCount() == 5);
		assertEquals("5公里赛", text(races.getChildAt(0), R.id.textView_name));
		races.performItemClick(races.getChildAt(0), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		// The 5 km race is race_type 4, matching what race() uploads.
		assertEquals(4, next.getIntExtra("type", 0));

		// 排名: 用时少的在前; 我还没有成绩
		MatchSpeed_b rank = Robolectric.buildActivity(MatchSpeed_b.class, next).setup().get();
		ListView rows = (ListView) rank.findViewById(R.id.listview_match);
		TestApp.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("5公里挑战赛", text(rank, R.id.match_b_title));
		// With no result of our own yet, the ranking shows 0.
		assertEquals("0 ", text(rank, R.id.match_parent_ranking));
		assertEquals("对手", text(rows.getChildAt(0), R.id.textView_name));
		assertEquals("00:25:40", text(rows.getChildAt(0), R.id.textView_time));
		assertEquals("路人", text(rows.getChildAt(1), R.id.textView_name));
		// The test waits for the rank thread to finish so that the row clicked next is not rebuilt
		// under it.
		TestApp.waitFor(() -> !TestApp.running(Get_Rank_Thread.class));
		rows.getChildAt(0).findViewById(R.id.linearLayout_add).performClick();

		// 对手的分段成绩, 开始PK: 运动页以比赛方式打开
		Intent pick = shadowOf(rank).getNextStartedActivity();
		// Tag 103 marks the result screen as opened from the ranking, before a run starts.
		assertEquals(103, pick.getIntExtra("tag", 0));
		MatchSpeed_c result = Robolectric.buildActivity(MatchSpeed_c.class, pick).setup().get();
		TestApp.waitFor(() -> text(result, R.id.textView_b_total_time).length() > 0);
		assertEquals("对手", text(result, R.id.textView_pkname));
		assertEquals("00:25:40", text(result, R.id.textView_b_total_time));
		// Per-kilometre pace is 1540 / 5 = 308 s, which is 5' 08''.
		assertEquals("05' 08''/公里", text(result, R.id.textView_b_per_speed_time));
		result.findViewById(R.id.textView_pk).performClick();
		TestApp.waitFor(() -> true);
		// Starting the PK closes both the result and ranking screens. The run screen is started
		// through the application context, so its intent is read from the application's shadow.
		assertTrue(result.isFinishing());
		assertTrue(rank.isFinishing());
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MovementRunActivtiy.class.getName(), start.getComponent().getClassName());
		MovementRunActivtiy run = Robolectric.buildActivity(MovementRunActivtiy.class, start).setup().get();
		assertEquals("5公里赛", text(run, R.id.textView_pk_type));
		assertEquals("VS 对手", text(run, R.id.textView_pk_name));

		// 跑步中看PK: 对手的各公里用时
		run.findViewById(R.id.linearLayout_pk).performClick();
		Intent during = shadowOf(run).getNextStartedActivity();
		// Tag 102 marks the same result screen as opened during a run.
		assertEquals(102, during.getIntExtra("tag", 0));
		MatchSpeed_c vs = Robolectric.buildActivity(MatchSpeed_c.class, during).setup().get();
		assertEquals("对手", text(vs, R.id.textView_pkname));
		assertEquals("00:25:40", text(vs, R.id.textView_b_total_time));
		vs.finish();

		// 每到一公里记下时间; 跑到5公里时上传各公里用时
		for (int km = 1; km <= 4; km++) {
			// Each notification reports one more kilometre in metres, with time growing 300 s per
			// kilometre, so four splits are recorded but the race is not yet over.
			bandSends(km * 1200, km * 1000, 11000, km * 70, km * 300, 2);
		}
		// Before 5 km no result exists on the server, so ret is 0.
		JSONObject none = TestApp.post("race/get_result", new JSONObject().put("uid", account.getString("uid"))
				.put("race_type", 4));
		assertEquals(0, none.getInt("ret"));
		// Reaching 5000 m finishes the race, and the splits are then uploaded in the background.
		bandSends(6000, 5000, 11000, 350, 1500, 2);
		assertEquals("已完成", text(run, R.id.textView_status));
		TestApp.waitFor(() -> TestApp.post("race/get_result", new JSONObject().put("uid", account.getString("uid"))
				.put("race_type", 4)).getInt("ret") == 1);
		JSONObject mine = TestApp.post("race/get_result", new JSONObject().put("uid", account.getString("uid"))
				.put("race_type", 4)).getJSONObject("data");
		JSONObject splits = mine.getJSONObject("my_data").getJSONObject("race_time");
		// There are five splits, race_1 to race_5, one per kilometre.
		assertEquals(5, splits.length());
		assertTrue(splits.has("race_5"));
		// 排名按自己各公里用时之和 (上传的 total_time 是对手的)
		int own = 0;
		for (int km = 1; km <= 5; km++) {
			own += splits.getInt("race_" + km);
		}
		JSONObject ranked = TestApp.post("race/get_rank", new JSONObject().put("uid", account.getString("uid"))
				.put("token", RuntimeEnvironment.getApplication().getSharedPreferences("i_user", Context.MODE_PRIVATE)
						.getString("token", "")).put("race_type", 4)).getJSONObject("data");
		// The server ranks by the runner's own split sum; the uploaded total_time is the rival's,
		// as the earlier comment notes.
		assertEquals(own, ranked.getJSONObject("myinfo").getJSONObject("myresult").getInt("total_time"));
		// The uploaded result names the chosen rival as the PK partner.
		assertEquals(rival.getString("uid"), mine.getJSONObject("pk_user").getString("pk_uid"));
		assertEquals("对手", mine.getJSONObject("pk_user").getString("pk_Name"));
		// 服务器对还没有成绩的人回的 myinfo 为空: 排名照样列出
		rank.mhandler.handleMessage(android.os.Message.obtain(null, 100, "{\"ret\":1,\"data\":{\"myinfo\":null,"
				+ "\"total_rows\":1,\"order_info\":[{\"uid\":\"9\",\"username\":\"新人\",\"total_time\":1700}]}}"));
		// Message 100 carries a null myinfo and one order_info row. A count of three means the two
		// rows shown earlier plus the new one, so a null myinfo must not stop the rows being
		// listed.
		assertEquals(3, rows.getAdapter().getCount());
	}

	// ------------------------------------------------------------------ helpers

	@SuppressWarnings("unchecked")
	private static java.util.List<Bar> bars(BarGraph g) throws Exception {
		// BarGraph keeps its bars in a private list, which is read through reflection.
		java.lang.reflect.Field f = BarGraph.class.getDeclaredField("mBars");
		f.setAccessible(true);
		return (java.util.List<Bar>) f.get(g);
	}

	/** 在第 i 根柱上按下再抬起 */
	private static void tapBar(BarGraph g, int i) throws Exception {
		// Width is 0 until layout runs, and the x position below depends on it.
		TestApp.waitFor(() -> g.getWidth() > 0);
		// The inner width is split into 31 equal columns, and the tap goes to the centre of column
		// i. With width 620 and no padding, each column is 20 px wide and bar 3 is tapped at x =
		// 70.
		float col = (float) (g.getWidth() - g.getPaddingLeft() - g.getPaddingRight()) / 31;
		float x = g.getPaddingLeft() + col * i + col / 2, y = g.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down event followed by an up event 50 ms later at the same point counts as a tap on
		// that bar.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, since Sunday is 1 in Calendar.
	 */
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * Seconds are zeroed so that times built from this format to whole minutes, such as 19:00.
	 */
	private static Calendar today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 点统计页的日期, 在弹出的滚轮上选 c 的年月, 确定 */
	private static void pickMonth(TextView date, Calendar c) {
		// The popup is the latest one the application shadow has seen, so the click must open it
		// first.
		date.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		((WheelView) v.findViewById(R.id.wheel_year)).setCurrentItem(
				c.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR) + 10);
		((WheelView) v.findViewById(R.id.wheel_month)).setCurrentItem(c.get(Calendar.MONTH));
		v.findViewById(R.id.tv_popup_datapicker_ok).performClick();
	}

	/** 直接写入本机数据库的一条记录 (i_data), 结束时间为 end */
	private static void insert(String uid, Calendar end, int flag, int dist, int cal, int seconds, double speed) {
		// Fields are stored as strings, except i_distance, which is put as an integer.
		ContentValues v = new ContentValues();
		// nanoTime keeps i_id distinct when several rows are inserted in one test.
		v.put("i_id", "local" + System.nanoTime());
		v.put("i_uid", uid);
		v.put("i_flag", "" + flag);
		// Times are epoch seconds: start is end minus the duration.
		v.put("i_start_date", "" + (end.getTimeInMillis() / 1000 - seconds));
		v.put("i_end_date", "" + end.getTimeInMillis() / 1000);
		v.put("i_year", "" + end.get(Calendar.YEAR));
		v.put("i_month", "" + (end.get(Calendar.MONTH) + 1));
		v.put("i_day", "" + end.get(Calendar.DAY_OF_MONTH));
		v.put("i_distance", dist);
		// Distance is split in half for walking and running, with any odd metre going to running:
		// 2001 gives 1000 and 1001.
		v.put("i_wdistance", "" + dist / 2);
		v.put("i_rdistance", "" + (dist - dist / 2));
		v.put("i_calories", "" + cal);
		v.put("i_speed", "" + speed);
		v.put("i_sduration", "0");
		v.put("i_wduration", "0");
		v.put("i_rduration", "" + seconds);
		v.put("i_isupload", "1");
		// Each call opens its own helper and closes the database after the single insert.
		SQLiteDatabase db = new DatabaseHepler(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert("i_data", null, v);
		db.close();
	}

	private static void assertTotals(android.app.Activity a, String km, String min, String kmh, String cal) {
		assertEquals(km, text(a, R.id.tv_km));
		assertEquals(min, text(a, R.id.tv_min));
		assertEquals(kmh, text(a, R.id.tv_km_h));
		assertEquals(cal, text(a, R.id.tv_cal));
	}

	/**
	 * Formats a date as year-month-day with the month and day padded to two digits, matching the
	 * record screen's date labels.
	 */
	private static String date(Calendar c) {
		return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
	}

	/** 另一个跑者跑完一次5公里赛, 上传各公里用时 (秒) */
	private static JSONObject race(String nickname, int... seconds) throws Exception {
		// Each rival is a separate new account with a unique email, so rivals never clash across
		// tests.
		JSONObject who = TestApp.newUser("rival" + System.nanoTime() + "@example.com", "secret1", nickname);
		JSONObject data = new JSONObject();
		int total = 0;
		// Splits become race_1, race_2 and so on, and their sum is sent as total_time. The five
		// values 300..313 give 1540.
		for (int i = 0; i < seconds.length; i++) {
			data.put("race_" + (i + 1), seconds[i]);
			total += seconds[i];
		}
		JSONObject res = TestApp.post("race/upload", new JSONObject().put("uid", who.getString("uid"))
				.put("token", who.getJSONObject("global_sesison").getString("token")).put("pk_uid", "")
				.put("pk_Name", "").put("Name", nickname).put("data", data).put("total_time", total)
				.put("race_type", 4));
		// The returned account lets the caller compare its uid with the PK partner recorded later.
		assertEquals(1, res.getInt("ret"));
		return who;
	}

	/**
	 * Set by connectBand and used by bandSends; it is the GATT object held inside the app's BLE
	 * service.
	 */
	private BluetoothGatt gatt;

	/** 手环: 主界面连上它, 它提供服务 1892 (2a91 指令, 2a92 实时运动数据, 2a98 完整运动数据) */
	private void connectBand(MainActivity main) throws Exception {
		// The BLE service is bound asynchronously after the main screen starts, so MainConnect
		// must wait for it.
		TestApp.waitFor(() -> MainActivity.mBluetoothLeService != null);
		main.MainConnect("00:11:22:33:AA:BB");
		// The app's GATT connection is a private field of the service, so it is read through
		// reflection in order to drive its shadow.
		java.lang.reflect.Field f = MainActivity.mBluetoothLeService.getClass().getDeclaredField("mBluetoothGatt");
		f.setAccessible(true);
		gatt = (BluetoothGatt) f.get(MainActivity.mBluetoothLeService);
		// The service and its characteristics use 16-bit IDs in the standard Bluetooth base UUID,
		// hence the "0000" prefix plus SUFFIX.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String id : new String[] { "2a91", "2a92", "2a98" }) {
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000" + id + SUFFIX),
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		// The service is registered before the connected callback fires, so that discovery after
		// connecting finds it.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
		TestApp.waitFor(() -> true);
	}

	/** 手环发来实时运动数据 (2a92): 步数, 米, 速度(米/时), 卡路里, 秒, 状态(0静止 1步行 2跑步) */
	private void bandSends(int steps, int meters, int speed, int cal, int seconds, int state) throws Exception {
		// The characteristic is looked up from the same GATT service that connectBand registered.
		BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(SERVICE))
				.getCharacteristic(UUID.fromString("00002a92" + SUFFIX));
		// The payload is 14 bytes, little-endian. Steps, metres, speed and calories take 16 bits
		// each, seconds takes 32 bits, then the state byte and a trailing 0. For example, 5000 m
		// is 0x1388, sent as 0x88 then 0x13, and any 16-bit field above 65535 loses its high bits.
		c.setValue(new byte[] { (byte) steps, (byte) (steps >> 8), (byte) meters, (byte) (meters >> 8),
				(byte) speed, (byte) (speed >> 8), (byte) cal, (byte) (cal >> 8), (byte) seconds,
				(byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24), (byte) state, 0 });
		// The notification is delivered through the shadow's callback as if the band had sent it.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		TestApp.waitFor(() -> true);
	}

	private static final String SERVICE = "00001892-0000-1000-8000-00805f9b34fb";
	private static final String SUFFIX = "-0000-1000-8000-00805f9b34fb";

	/** 一条记录 (data/upload 的格式): flag 2 = 一天的合计, flag 4 = 一次跑步 */
	private static JSONObject day(String guid, int flag, Calendar c, int dist, int walk, int run, int cal,
			int steps, int seconds, double speed) throws Exception {
		// TimeEnd is TimeBegin plus the duration. Time, steps and calories are split so that
		// walking gets a third and running the rest: 1800 s gives Time_w 600 and Time_r 1200.
		// Walking and running distances are passed in directly.
		long begin = c.getTimeInMillis() / 1000;
		return new JSONObject().put("GUID", guid + System.nanoTime()).put("UserID", "").put("Device_id", "")
				.put("TimeBegin", begin).put("TimeEnd", begin + seconds).put("Flag", flag)
				.put("Duration_t", seconds).put("Step_t", steps).put("Distance_t", dist).put("Speed_t", speed)
				.put("Calorie_t", cal).put("Time_s", 0).put("Time_w", seconds / 3).put("Step_w", steps / 3)
				.put("Distance_w", walk).put("Calorie_w", cal / 3).put("Time_r", seconds - seconds / 3)
				.put("Step_r", steps - steps / 3).put("Distance_r", run).put("Calorie_r", cal - cal / 3)
				.put("Year", "" + c.get(Calendar.YEAR)).put("Month", "" + (c.get(Calendar.MONTH) + 1))
				.put("Day", "" + c.get(Calendar.DAY_OF_MONTH)).put("Sports_mode", "0").put("Race_type", "")
				.put("Mile_fast", "0").put("Finish", "1");
	}

	private void newUser(String nickname) throws Exception {
		// A unique email per test keeps server-side records from earlier tests out of this
		// account.
		email = "hs" + System.nanoTime() + "@example.com";
		account = TestApp.newUser(email, "secret1", nickname);
	}

	private void upload(JSONObject... records) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : records) {
			// Every record is stamped with the new account's uid, replacing the empty UserID set
			// by day().
			r.put("UserID", account.getString("uid"));
			a.put(r);
		}
		JSONObject res = TestApp.post("data/upload", new JSONObject().put("uid", account.getString("uid"))
				.put("token", account.getJSONObject("global_sesison").getString("token")).put("data", a));
		// The whole response is used as the failure message, so a rejected upload shows the
		// server's reply.
		assertEquals(res.toString(), 1, res.getInt("ret"));
	}

	/** 经登录页登录, 打开主界面, 等它从服务器下载记录 */
	private MainActivity login() throws Exception {
		// TestApp.login supplies the intent that opens the main screen for this account.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(email, "secret1")).setup().get();
		// 下载完 (或服务器上没有记录) 时提示
		final String done = main.getString(R.string.download_db_byuid_ok), none = main.getString(R.string.not_note);
		// The download ends with one of two toasts, one when records were received and one when
		// the server had none, and either counts as finished.
		TestApp.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast())
				|| none.equals(ShadowToast.getTextOfLatestToast()));
		return main;
	}
}
