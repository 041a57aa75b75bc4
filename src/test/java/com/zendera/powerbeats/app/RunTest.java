/*
 * Runs the running workflow end to end under Robolectric: choosing a goal, a run fed by a
 * simulated band over BLE, the map track, the summary with share and replay, and spoken progress.
 * The band is the shadow BluetoothGatt of the app's BluetoothLeService. connectBand offers service
 * 1892 on it, and bandSends then packs a record and fires onCharacteristicChanged as a band
 * notification would. Static fields of the application and of the activities carry state across
 * screens, which is why reset restores them before each test. Helpers read private fields by
 * reflection and query the app's SQLite tables directly.
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.db.DatabaseHepler;
import com.zendera.powerbeats.util.SelectPopupWindowUtil;
import com.zendera.powerbeats.wheel.WheelView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * 跑步: 选目标, 跑步中, 地图, 运动结束/回放/分享, 语音提示
 */
@RunWith(RobolectricTestRunner.class)
public class RunTest {

	/**
	 * UUID of the band's service; characteristic() builds the 2a91, 2a92 and 2a98 UUIDs on the
	 * same base.
	 */
	private static final String SERVICE = "00001892-0000-1000-8000-00805f9b34fb";
	/**
	 * Hardware address passed to MainConnect and stored as Device_id in the seeded server record.
	 */
	private static final String BAND = "00:11:22:33:AA:BB";

	/**
	 * Set by login(); tests that start a run need it first.
	 */
	private MainActivity main;
	/**
	 * Set by connectBand(); bandSends and the written-bytes check read it, so connectBand must run
	 * before them.
	 */
	private BluetoothGatt gatt;

	/**
	 * Restores the defaults the tests rely on, e.g. movementType 0 and an empty track. It also
	 * clears the bound service so that connectBand waits for the new one.
	 */
	@Before
	public void reset() {
		// 这些是进程里的全局状态: 每个测试像新开的应用一样开始
		MovementSelectType.movementType = 0;
		MovementSelectType.movementTypeSub = "";
		PowerbeatsApplication.latlngList.clear();
		PowerbeatsApplication.pk_num_i = 0;
		PowerbeatsApplication.timeModelTimeSum = 0;
		PowerbeatsApplication.isMovement = false;
		PowerbeatsApplication.isMovementFinish = false;
		MainActivity.connectState = false;
		MainActivity.mBluetoothLeService = null;
		MovementRunActivtiy.isCloseActivity = false;
	}

	// ---------------- 目标 ----------------

	@Test
	public void chosenGoalComesBackToTheMovementPane() throws Exception {
		// The goal button starts MovementSelectType for result with request code 88, and the
		// chosen goal comes back through receiveResult.
		login();
		main.findViewById(R.id.movement_select).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(88, request.requestCode);
		MovementSelectType select = Robolectric.buildActivity(MovementSelectType.class, request.intent).setup().get();

		// Index 5 of the distance wheel gives the text 半马 and the static sub-value "21".
		select.findViewById(R.id.rel_select_juli).performClick();
		pick(5);// 半马
		assertTrue(select.isFinishing());
		// Delivers the picker's result code and data to main as its onActivityResult would receive
		// them.
		shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());
		assertEquals("距离训练", text(main, R.id.movement_type));
		assertEquals("半马", text(main, R.id.movement_date));
		assertEquals(MovementSelectType.MOVEMENTTYPEJULI, MovementSelectType.movementType);
		assertEquals("21", MovementSelectType.movementTypeSub);

		// 从菜单回到运动页: 页面重建后仍显示所选目标
		main.findViewById(R.id.left_movement).performClick();
		assertEquals("距离训练", text(main, R.id.movement_type));
		assertEquals("半马", text(main, R.id.movement_date));
	}

	@Test
	public void zeroTimeIsRefusedAndCustomDistanceNeedsAnEntry() throws Exception {
		// Built without an intent, so the goal picker is tested on its own here.
		MovementSelectType select = Robolectric.buildActivity(MovementSelectType.class).setup().get();

		select.findViewById(R.id.rel_select_shijian).performClick();
		// Hours 0 and minutes 0 are refused with a toast and the picker stays open. 1 and 30 give
		// the text 1小时30分钟, the sub-value "1-30" and timeModel 5400 seconds (1*3600 + 30*60).
		pick(0, 0);
		assertEquals("运动时间不能为0", ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());
		select.findViewById(R.id.rel_select_shijian).performClick();
		pick(1, 30);
		assertTrue(select.isFinishing());
		assertEquals("1小时30分钟", shadowOf(select).getResultIntent().getStringExtra("strDate"));
		assertEquals("1-30", MovementSelectType.movementTypeSub);
		assertEquals(5400, PowerbeatsApplication.timeModel);

		select = Robolectric.buildActivity(MovementSelectType.class).setup().get();
		select.findViewById(R.id.rel_select_zidingyi).performClick();
		// The custom option opens MovementAtAllSelect for result. An empty entry is refused with a
		// toast, and an entry of 8 comes back as 8公里 with the sub-value "8".
		ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
		MovementAtAllSelect custom = Robolectric.buildActivity(MovementAtAllSelect.class, request.intent).setup().get();
		custom.findViewById(R.id.at_all_title_right_btn).performClick();
		assertEquals("请输入要定义的里程", ShadowToast.getTextOfLatestToast());
		assertFalse(custom.isFinishing());
		// 只收整公里: 跑完时按 Integer.parseInt 读
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) custom.findViewById(R.id.et_take_exercise)).getInputType());
		((EditText) custom.findViewById(R.id.et_take_exercise)).setText("8");
		custom.findViewById(R.id.at_all_title_right_btn).performClick();
		shadowOf(select).receiveResult(request.intent, shadowOf(custom).getResultCode(),
				shadowOf(custom).getResultIntent());
		assertTrue(select.isFinishing());
		assertEquals("自定义训练", shadowOf(select).getResultIntent().getStringExtra("strType"));
		assertEquals("8公里", shadowOf(select).getResultIntent().getStringExtra("strDate"));
		assertEquals(MovementSelectType.MOVEMENTTYPEZIDINGYI, MovementSelectType.movementType);
		assertEquals("8", MovementSelectType.movementTypeSub);
	}

	@Test
	public void pickerGivesTodayYesterdayAndTomorrow() throws Exception {
		MovementSelectType select = Robolectric.buildActivity(MovementSelectType.class).setup().get();
		select.findViewById(R.id.rel_select_peisu).performClick();
		// The peisu option opens a SelectPopupWindowUtil; its day strings must match
		// year-month-day followed by 日, formatted from the test's own Calendar.
		SelectPopupWindowUtil popup = (SelectPopupWindowUtil) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow();
		Calendar c = Calendar.getInstance();
		assertEquals(String.format("%tY-%<tm-%<td日", c), popup.getCurrDay());
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(String.format("%tY-%<tm-%<td日", c), popup.getNextDay());
		// -2 because c already points at tomorrow.
		c.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(String.format("%tY-%<tm-%<td日", c), popup.getLastDay());
	}

	// ---------------- 跑步中 ----------------

	@Test
	public void runCountsTheBandsDataComparesWithTheBestAndStopsIntoTheSummary() throws Exception {
		// 上次的跑步 (2000步, 3公里) 在服务器上: 登录后下载到本机
		login(2000, 3000);
		// Login downloads the seeded record into the local i_data table; the test waits for that
		// single row, which then serves as the best run.
		TestApp.waitFor(() -> count("select * from i_data") == 1);
		connectBand();
		MovementSelectType.movementType = MovementSelectType.MOVEMENTTYPESHIJIAN;// 目标: 10分钟
		// "0-10" is hours-minutes in the form the picker writes ("1-30" above), so 0 hours 10
		// minutes.
		MovementSelectType.movementTypeSub = "0-10";

		main.findViewById(R.id.movement_start).performClick();
		MovementRunActivtiy run = Robolectric.buildActivity(MovementRunActivtiy.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Two samples: 500 m and then 1500 m at 9500 m/h, with 600 s in the second. The screen
		// shows 1234 steps, 1.5 km, 85 cal and 9500/1000 = 9.5 km/h.
		bandSends(600, 500, 9500, 40, 300, 2);
		// Real time passes between the samples, which is why the first-kilometre pace is matched
		// as 1 or 2 seconds.
		Thread.sleep(1100);
		bandSends(1234, 1500, 9500, 85, 600, 2);
		// 第一公里的用时显示为配速
		assertTrue(text(run, R.id.movement_run_peisutime_txt).matches("00' 0[12]''"));
		assertEquals("1234", text(run, R.id.movement_run_shoes));
		assertEquals("1.5", text(run, R.id.movement_run_km_txt));
		assertEquals("85", text(run, R.id.movement_run_cal));
		assertEquals("00:10:00", text(run, R.id.movement_run_time_txt));
		assertEquals("9.5", text(run, R.id.tv_movement_km_h));
		assertEquals("跑步", text(run, R.id.movement_run_title_txt));
		assertEquals("跑步", text(main, R.id.movement_state));// 主界面也显示手环的运动状态

		// 时间面板: 与最好的一次比较 (步数, 再看里程)
		run.findViewById(R.id.movement_run_time_txt_layout).performClick();
		// Against the best run of 2000 steps, 1234/2000 = 61.7% shows as 62%; switching to
		// distance gives 1.5/3.0 km = 50%.
		MovementMoreActivtiy more = Robolectric.buildActivity(MovementMoreActivtiy.class,
				shadowOf(run).getNextStartedActivity()).setup().get();
		assertEquals("62%", text(more, R.id.movement_more_body_absolutely));
		assertEquals("1234/2000步", text(more, R.id.movement_more_body_allkm));
		// The click runs under a comma-decimal locale, which is restored at once; the asserts
		// below still expect dots in 1.5/3.0.
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);// 小数点是逗号的系统语言
		more.findViewById(R.id.movement_more_run).performClick();
		java.util.Locale.setDefault(locale);
		assertEquals("50%", text(more, R.id.movement_more_body_absolutely));
		assertEquals("1.5/3.0公里", text(more, R.id.movement_more_body_allkm));

		// 结束跑步: 手环切回被动模式, 打开运动结束页
		run.findViewById(R.id.movement_stop_btn).performClick();
		// btn_right confirms the stop dialog; idle lets the queued stop work run before the
		// checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		idle();
		assertTrue(run.isFinishing());
		// Reads the latest bytes written through the shadow GATT; the stop must write a record
		// whose first byte is 0.
		assertEquals(0, shadowOf(gatt).getLatestWrittenBytes()[0]);
		assertTrue(PowerbeatsApplication.isMovementFinish);// 跑满了10分钟
		// The main pane's goal text returns to the free-run label once the run ends.
		assertEquals("随意跑跑", text(main, R.id.movement_type));
		Intent stop = shadowOf(run).getNextStartedActivity();
		// Summary figures: 600 s shows as 00:10:00 and 1500 m as 1.50, and 1.5 km in 10 minutes
		// gives 9.0 km/h and 600/60/1.5 = 6.67, shown as 6.7 min/km.
		MovementStopActivity summary = Robolectric.buildActivity(MovementStopActivity.class, stop).setup().get();
		assertTrue(text(summary, R.id.tv_movement_stop_date).endsWith("时间训练"));
		assertEquals("10分钟", text(summary, R.id.tv_movement_stop_date_sub));
		assertEquals("00:10:00", text(summary, R.id.tv_movement_stop_time));
		assertEquals("1.50", text(summary, R.id.tv_movement_stop_peisu));
		assertEquals("9.0", text(summary, R.id.tv_movement_stop_km_h));
		assertEquals("6.7", text(summary, R.id.tv_movement_stop_min_km));
		assertEquals("85", text(summary, R.id.tv_movement_stop_cal));
	}

	@Test
	public void stoppingWithoutTheBandAsksToConnectAndTheBandCanEndTheRun() throws Exception {
		// No connectBand here, so confirming the stop brings up the disconnected dialog instead of
		// ending the run.
		login();
		main.findViewById(R.id.movement_start).performClick();
		MovementRunActivtiy run = Robolectric.buildActivity(MovementRunActivtiy.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(main).clearNextStartedActivities();
		run.findViewById(R.id.movement_stop_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals("蓝牙已断开，请重新连接设备",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_center)).getText().toString());
		assertFalse(run.isFinishing());
		assertNull(shadowOf(run).getNextStartedActivity());
		// 蓝牙已开, 服务还没绑定上: 确定后打开手环列表
		com.zendera.powerbeats.server.BluetoothLeService bound = MainActivity.mBluetoothLeService;
		MainActivity.mBluetoothLeService = null;
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(BLEScanlistActivity.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
		MainActivity.mBluetoothLeService = bound;

		// 手环上结束了运动 (最后一字节 01): 跑步页关闭
		connectBand();
		// The seventh argument fills the record's last byte, the band's end flag, which must close
		// the run screen.
		bandSends(10, 8, 0, 1, 5, 1, 1);
		assertTrue(run.isFinishing());
	}

	// ---------------- 地图 ----------------

	@Test
	public void mapDrawsTheTrackOfTheLocationsTakenDuringTheRun() throws Exception {
		login();
		connectBand();
		// GPS is enabled on the shadow LocationManager so the run can request updates from that
		// provider.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		main.findViewById(R.id.movement_start).performClick();
		MovementRunActivtiy run = Robolectric.buildActivity(MovementRunActivtiy.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		run.findViewById(R.id.tv_btn_gps).performClick();
		RunMapActivity map = Robolectric.buildActivity(RunMapActivity.class,
				shadowOf(run).getNextStartedActivity()).setup().get();

		bandSends(100, 80, 3000, 5, 60, 1);// 运动数据到了: 开始定位
		assertEquals("100", text(map, R.id.runmap_start_shoes));
		// Two fixes five simulated seconds apart. While the run is open, each must reach the
		// app-wide list, the map's private latlngList and an i_location row with l_code '0'.
		shadowOf(lm).simulateLocation(location(22.628472, 114.030374));
		TestApp.waitFor(() -> PowerbeatsApplication.latlngList.size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));// 跑了5秒
		shadowOf(lm).simulateLocation(location(22.630972, 114.032474));
		TestApp.waitFor(() -> field(map, "latlngList") != null && ((List<?>) field(map, "latlngList")).size() == 2);

		List<LatLng> track = field(map, "latlngList");
		assertEquals(22.630972, track.get(1).latitude, 1e-6);
		assertEquals(114.032474, track.get(1).longitude, 1e-6);
		assertEquals(114.032474, PowerbeatsApplication.latlngList.get(1).getLng(), 1e-6);
		assertEquals(2, count("select * from i_location where l_code = '0'"));

		// 结束跑步: 这次的位置记到本次运动名下, 不再定位
		run.findViewById(R.id.movement_stop_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		idle();
		// After the stop, neither row keeps l_code '0', both stay in the table, and no GPS request
		// is left registered.
		assertEquals(0, count("select * from i_location where l_code = '0'"));
		assertEquals(2, count("select * from i_location"));
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// 在地图页结束: 结束页拿到手环报的速度
		shadowOf(map).clearNextStartedActivities();
		// Stopping from the map page sends the band's last speed as strSpeed: the record carried
		// 3000 m/h, which arrives as 3.0.
		map.findViewById(R.id.movement_stop_btn_gps).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(3.0, shadowOf(map).getNextStartedActivity().getDoubleExtra("strSpeed", 0), 1e-9);
	}

	// ---------------- 运动结束: 分享, 回放 ----------------

	@Test
	public void summarySharesAScreenshotAndReplaysAStoredRun() throws Exception {
		// Seeds the app-wide track with two points before the live summary (strTag false) is
		// built.
		PowerbeatsApplication.latlngList.add(new LngLat(114.030374, 22.628472));
		PowerbeatsApplication.latlngList.add(new LngLat(114.032474, 22.630972));
		Intent live = new Intent(RuntimeEnvironment.getApplication(), MovementStopActivity.class)
				.putExtra("strTag", false).putExtra("strTime", 600).putExtra("strKm", 1500).putExtra("strCal", 85);
		MovementStopActivity summary = Robolectric.buildActivity(MovementStopActivity.class, live).setup().get();
		// The title's right button shares: a chooser wraps an intent whose text starts with the
		// share phrase and whose stream Uri points at a non-empty image file.
		summary.findViewById(R.id.tv_title_right_btn).performClick();
		Intent chooser = shadowOf(summary).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("来看看我的运动成绩吧"));
		File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(image.length() > 0);

		// 统计页打开的一条旧记录: 回放它的轨迹
		JSONArray path = new JSONArray();
		// Thirty points that step 0.001 degrees on each axis; the last latitude is 22.5 + 29*0.001
		// = 22.529.
		for (int i = 0; i < 30; i++) {
			path.put(new JSONObject().put("lng", 113.9 + i * 0.001).put("lat", 22.5 + i * 0.001));
		}
		// strTag true opens a stored record. The title becomes 记录详情, strType 2 shows as 距离训练, and
		// 5000 m shows as 5.00.
		Intent replay = new Intent(RuntimeEnvironment.getApplication(), MovementStopActivity.class)
				.putExtra("strTag", true).putExtra("strTime", 1800).putExtra("strKm", 5000).putExtra("strCal", 300)
				.putExtra("strDate", "2015-05-01 07:30").putExtra("strType", 2).putExtra("strTypeSub", "5")
				.putExtra("strLatLog", path.toString());
		MovementStopActivity old = Robolectric.buildActivity(MovementStopActivity.class, replay).setup().get();
		assertEquals("记录详情", text(old, R.id.tv_title_movement_stop));
		assertEquals("返回", text(old, R.id.tv_title_left_btn));// 返回键以文字示人
		assertEquals("2015-05-01 07:30    距离训练", text(old, R.id.tv_movement_stop_date));
		assertEquals("5公里", text(old, R.id.tv_movement_stop_date_sub));
		assertEquals("5.00", text(old, R.id.tv_movement_stop_peisu));
		List<LatLng> track = field(old, "latlngList");
		assertEquals(30, track.size());
		assertEquals(22.529, track.get(29).latitude, 1e-9);
		// 回放: 标记逐点走过轨迹, 走完后消失
		TestApp.waitFor(() -> field(old, "marker") != null);
		// Polls the private marker and latLng fields: the marker must appear first, and latLng
		// must go back to null when the replay ends.
		TestApp.waitFor(() -> field(old, "latLng") == null);
	}

	// ---------------- 语音提示 ----------------

	@Test
	public void voiceTellsTheRunAtTheIntervalSetInSettings() throws Exception {
		login();
		main.findViewById(R.id.user_set).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.rel_set_pinlv).performClick();
		pick(1);// 每2公里
		connectBand();

		main.findViewById(R.id.movement_start).performClick();
		Robolectric.buildActivity(MovementRunActivtiy.class, shadowOf(main).getNextStartedActivity()).setup();
		// At 1500 m no 2 km mark has been passed, so no TextToSpeech exists yet; at 2100 m one is
		// created.
		bandSends(1800, 1500, 9000, 90, 600, 2);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		bandSends(2500, 2100, 9000, 130, 840, 2);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine needs onInit called by hand. The spoken text then holds the 2 km mark,
		// 130 cal, and 9000 m/h as 9.0 km/h.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);// 平台的语音引擎就绪
		assertEquals("已运动2公里已消耗热量130大卡当前运动速度是9.0千米/时", shadowOf(tts).getLastSpokenText());

		// 关掉语音: 再过2公里也不说
		((CheckBox) settings.findViewById(R.id.checkbox_set_on_off)).setChecked(false);
		// 4200 m passes the 4 km mark; assertSame checks only that no new TextToSpeech instance
		// appeared.
		bandSends(5000, 4200, 9000, 260, 1680, 2);
		assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	// ---------------- 帮助方法 ----------------

	/** 注册账户 (可带一条以前的跑步记录在服务器上), 从登录页登录, 打开主界面 */
	private void login(int... lastRun) throws Exception {
		String user = "run" + System.nanoTime() + "@example.com";
		JSONObject data = TestApp.newUser(user, "secret1", "跑者");
		// lastRun is (steps, meters). When given, a finished run from one hour to half an hour ago
		// with those totals is uploaded under the new uid, so login can download it.
		if (lastRun.length > 0) {
			Calendar c = Calendar.getInstance();
			long now = System.currentTimeMillis() / 1000;
			JSONObject r = new JSONObject().put("GUID", UUID.randomUUID().toString())
					.put("UserID", data.getString("uid")).put("Device_id", BAND)
					.put("TimeBegin", now - 3600).put("TimeEnd", now - 1800).put("Flag", 2)
					.put("Duration_t", 1800).put("Step_t", lastRun[0]).put("Distance_t", lastRun[1])
					.put("Speed_t", 6.0).put("Calorie_t", 200).put("Time_s", 0).put("Time_w", 0)
					.put("Step_w", 0).put("Distance_w", 0).put("Calorie_w", 0).put("Time_r", 1800)
					.put("Step_r", lastRun[0]).put("Distance_r", lastRun[1]).put("Calorie_r", 200)
					.put("Year", "" + c.get(Calendar.YEAR)).put("Month", "" + (c.get(Calendar.MONTH) + 1))
					.put("Day", "" + c.get(Calendar.DAY_OF_MONTH)).put("Sports_mode", "0").put("Finish", "0");
			// The upload authenticates with the uid and the token inside global_sesison from the
			// registration response.
			TestApp.post("data/upload", new JSONObject().put("uid", data.getString("uid"))
					.put("token", data.getJSONObject("global_sesison").getString("token"))
					.put("data", new JSONArray().put(r)));
		}
		main = Robolectric.buildActivity(MainActivity.class, TestApp.login(user, "secret1")).setup().get();
	}

	/** 手环: 主界面连上它, 它提供服务 1892 (2a91 指令, 2a92 实时运动数据, 2a98 完整运动数据) */
	private void connectBand() throws Exception {
		// Waits until MainActivity's static service reference is set, because MainConnect and the
		// field read below need it.
		TestApp.waitFor(() -> MainActivity.mBluetoothLeService != null);
		main.MainConnect(BAND);
		// The GATT object is taken from the service's private mBluetoothGatt field after
		// MainConnect, so the shadow can offer the band's service on it.
		gatt = field(MainActivity.mBluetoothLeService, "mBluetoothGatt");
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic("2a91", BluetoothGattCharacteristic.PROPERTY_WRITE));
		service.addCharacteristic(characteristic("2a92", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		service.addCharacteristic(characteristic("2a98", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		shadowOf(gatt).addDiscoverableService(service);
		// Reporting the connected state starts the app's side of the connection; idle runs the
		// work it queues on the main looper.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
		idle();
	}

	private static BluetoothGattCharacteristic characteristic(String id, int property) {
		// Expands a 16-bit id into the full UUID on the same base as SERVICE.
		return new BluetoothGattCharacteristic(UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"),
				property, BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/** 手环发来实时运动数据 (2a92): 步数, 米, 速度(米/时), 卡路里, 秒, 状态(0静止 1步行 2跑步)[, 结束标记] */
	private void bandSends(int steps, int meters, int speed, int cal, int seconds, int state, int... end) {
		BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(SERVICE))
				.getCharacteristic(UUID.fromString("00002a92-0000-1000-8000-00805f9b34fb"));
		// Packs 14 bytes, low byte first: two each for steps, meters, speed and calories, four for
		// seconds, then one state byte and one end byte (0 unless given). Higher bits are cut off;
		// e.g. 9500 = 0x251C is sent as 0x1C, 0x25.
		c.setValue(new byte[] { (byte) steps, (byte) (steps >> 8), (byte) meters, (byte) (meters >> 8),
				(byte) speed, (byte) (speed >> 8), (byte) cal, (byte) (cal >> 8), (byte) seconds,
				(byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24), (byte) state,
				(byte) (end.length > 0 ? end[0] : 0) });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	/** 在最近打开的滚轮弹窗里选各轮的第几项, 按确定 */
	private static void pick(int... items) {
		// Takes the application's latest popup window, so the popup must be opened right before
		// the call.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));// 弹窗先滚到默认项
		View v = popup.getContentView();
		((WheelView) v.findViewById(R.id.wheel_year)).setCurrentItem(items[0]);
		// The second wheel is set only when two indexes are given; single-wheel pickers pass one.
		if (items.length > 1) {
			((WheelView) v.findViewById(R.id.wheel_month)).setCurrentItem(items[1]);
		}
		v.findViewById(R.id.tv_popup_datapicker_ok).performClick();
		idle();
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static int count(String sql) {
		SQLiteDatabase db = new DatabaseHepler(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so an inherited field is not
		// found; the cast to T is unchecked.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static void idle() {
		// Runs the tasks already due on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
