/*
 * Robolectric tests that drive the main screen against a simulated band made from shadowed
 * Bluetooth objects, and check scanning, connecting, battery display, record sync, reconnecting,
 * and record download and upload against the server reached through TestApp. setUp resets the main
 * screen's statics, enables the shadow adapter and installs an interceptor that gives every new
 * GATT connection three services. Each test starts by creating and logging in a fresh account
 * (startMain, or inline in the download test), which also sets the account field. advertise,
 * connect, sendRecord and notify then play the band's part by calling the app's own scan and GATT
 * callbacks. Results are read back from characteristic values the app wrote, the i_user
 * preferences, the local i_data table and the server's data/get.
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.db.DatabaseHepler;
import com.zendera.powerbeats.thread.DownloadDBbyUid;
import com.zendera.powerbeats.thread.UploadDBThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 手环 (扫描/连接, 电量, 数据同步): Robolectric 的蓝牙影子代替手环
 */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
	/**
	 * MAC of the simulated band, expected later in the list row, in i_address and in the uploaded
	 * Device_id.
	 */
	private static final String BAND = "C4:BE:84:12:34:56";

	private BluetoothAdapter adapter;
	private BluetoothDevice band;
	/**
	 * Account JSON from TestApp.newUser; its uid and global_sesison token are used by assertions
	 * and server calls.
	 */
	private JSONObject account;

	/** 每个测试是一次新的进程: 主界面的静态连接状态回到初值 (之后的测试也不带走) */
	@After
	public void resetStatics() {
		MainActivity.connectState = false;
		MainActivity.scanclassState = true;
		MainActivity.isMyDiconnected = false;
		// Clearing the service makes startMain's wait on it pass only once the new activity has
		// bound its own.
		MainActivity.mBluetoothLeService = null;
		PowerbeatsApplication.batteryInfo = null;
	}

	@Before
	public void setUp() throws Exception {
		// Called here as well so the first test starts from the same values as the ones that
		// follow it.
		resetStatics();
		TestApp.start();
		Context app = RuntimeEnvironment.getApplication();
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Without enabling, the shadow adapter reports Bluetooth off.
		shadowOf(adapter).setEnabled(true);
		band = adapter.getRemoteDevice(BAND);
		shadowOf(band).setName("PowerBeats");
		// 手环的 GATT 服务: 连接时出现
		shadowOf(band).setGattConnectionInterceptor(gatt -> {
			// Device information service: the firmware string is the one later expected in
			// firmware_version.
			shadowOf(gatt).addDiscoverableService(service("180a", ch("2a29", "PB-2.1".getBytes())));
			// Battery level byte 0x4B is 75, which the side panel must show as 75%.
			shadowOf(gatt).addDiscoverableService(service("180f", ch("2a19", new byte[] { 0x4B })));
			// Null values make these writable and notifiable (see ch), so the test can read back
			// what the app wrote and notify on 2a98.
			shadowOf(gatt).addDiscoverableService(service("1892", ch("2a9f", null), ch("2a9e", null),
					ch("2a97", null), ch("2a95", null), ch("2a98", null), ch("2aa0", null)));
		});
	}

	@Test
	public void scansConnectsShowsBatteryAndSyncsARecord() throws Exception {
		MainActivity main = startMain("band");
		// The connect button opens the scan list for a result instead of connecting directly.
		main.findViewById(R.id.left_connect).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BLEScanlistActivity.class.getName(), scan.getComponent().getClassName());
		// setup runs to onResume, so the list's scan is registered before the band advertises.
		BLEScanlistActivity list = Robolectric.buildActivity(BLEScanlistActivity.class, scan).setup().get();
		advertise();
		ListView bands = (ListView) list.findViewById(R.id.ble_list);
		// The adapter count is immediate; list children need a layout pass, hence the wait below.
		assertEquals(1, bands.getCount());
		TestApp.waitFor(() -> bands.getChildCount() == 1);
		assertEquals("PowerBeats", text(bands.getChildAt(0), R.id.ble_Name));
		assertEquals(BAND, text(bands.getChildAt(0), R.id.ble_Address));
		shadowOf(bands).performItemClick(0);
		assertEquals(MainActivity.STR_RESULT, shadowOf(list).getResultCode());
		// Robolectric does not route results between separately built activities, so the list's
		// result is delivered by hand.
		shadowOf(main).receiveResult(scan, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(BAND, prefs().getString("i_address", ""));

		// 手环接受连接: 主界面执行连接流程 (固件版本, 密码, UID, 用户信息, 电量); 等手环时界面不卡
		long t = System.currentTimeMillis();
		BluetoothGatt gatt = connect(main, "已连接");
		assertTrue(System.currentTimeMillis() - t < 1000);
		// Waits for both the battery text and the 2a97 write so the later assertions on every
		// write don't race the connect steps.
		TestApp.waitFor(() -> "75%".equals(text(main, R.id.battery_text)) && value(gatt, "1892", "2a97") != null);
		// 75% selects the 70 drawable.
		assertEquals(R.drawable.battery_70, battery(main));
		assertEquals("PB-2.1", prefs().getString("firmware_version", ""));
		assertArrayEquals("BSH100".getBytes(), value(gatt, "1892", "2a9f"));
		assertArrayEquals(account.getString("uid").getBytes(), value(gatt, "1892", "2a9e"));
		// Expected bytes come from the same preferences, so they follow whatever profile the
		// account stored.
		assertArrayEquals(CommandByte.informationByte(prefs()), value(gatt, "1892", "2a97"));

		// 手环送来一次完整的运动记录: 存入 i_data, 逐包回执, 上传到服务器, 侧边栏显示总数
		PowerbeatsApplication.timeModelTimeSum = 300;
		PowerbeatsApplication.isMovementFinish = true;
		sendRecord(gatt, 1);
		// The acknowledgement is two bytes, zero then the record's flag.
		assertArrayEquals(new byte[] { 0, 1 }, value(gatt, "1892", "2a95"));
		// 1.5 km matches the uploaded Distance_t of 1500.
		TestApp.waitFor(() -> "1.5".equals(text(main, R.id.left_main_km)));
		assertEquals("120", text(main, R.id.left_main_cal));
		JSONObject uploaded = serverRecords().getJSONObject(0).getJSONObject("value");
		assertEquals(2000, uploaded.getInt("Step_t"));
		assertEquals(1500, uploaded.getInt("Distance_t"));
		assertEquals(1500, uploaded.getInt("Duration_t"));
		assertEquals(BAND, uploaded.getString("Device_id"));
		assertEquals(8.5, uploaded.getDouble("Speed_t"), 0);
		assertEquals("300", uploaded.getString("Mile_fast"));
		assertEquals("1", uploaded.getString("Finish"));
		// 这次运动暂存的值已删掉, 登录信息还在
		assertFalse(prefs().contains("i_speed"));
		assertEquals(account.getString("uid"), prefs().getString("i_uid", ""));
		// i_isupload turns to "1" only after the upload, and the local i_id is the uploaded GUID.
		TestApp.waitFor(() -> "1".equals(localRecords().get(0)[1]));
		assertEquals(uploaded.getString("GUID"), localRecords().get(0)[0]);
	}

	@Test
	public void keepsNoRecordTheBandMarksUnfinishedButAcknowledgesIt() throws Exception {
		MainActivity main = startMain("flag");
		// Request code 100 with STR_RESULT and an address extra stands in for the scan list's
		// result.
		main.onActivityResult(100, MainActivity.STR_RESULT, new Intent().putExtra("address", BAND));
		BluetoothGatt gatt = connect(main);
		// Flag 2 instead of 1: acknowledged below, yet nothing is stored or sent.
		sendRecord(gatt, 2);
		assertArrayEquals(new byte[] { 0, 2 }, value(gatt, "1892", "2a95"));
		assertEquals(0, localRecords().size());
		assertEquals(0, serverRecords().length());
	}

	@Test
	public void reconnectsToThePairedBandWhenItComesBackInRange() throws Exception {
		MainActivity main = startMain("again");
		main.onActivityResult(100, MainActivity.STR_RESULT, new Intent().putExtra("address", BAND));
		connect(main);
		// 手环走出范围: 侧边栏复位, 主界面重新扫描已配对的手环, 它一出现就自动连上
		shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// 0% on the side panel signals the disconnect was handled.
		TestApp.waitFor(() -> "0%".equals(text(main, R.id.battery_text)));
		assertEquals("请配对", text(main, R.id.connect_text));
		assertEquals(R.drawable.battery_0, battery(main));
		// GATT count before advertising; exactly one more afterwards means the app called
		// connectGatt again on seeing the band.
		int gatts = shadowOf(band).getBluetoothGatts().size();
		advertise();
		assertEquals(gatts + 1, shadowOf(band).getBluetoothGatts().size());
		// connect uses the newest GATT, the one from the reconnect.
		connect(main);
		assertEquals("已连接", text(main, R.id.connect_text));
	}

	@Test
	public void downloadsTheUsersRecordsWhenTheAppStarts() throws Exception {
		// nanoTime keeps each run's e-mail unique on the shared server.
		String user = "sync" + System.nanoTime() + "@example.com";
		account = TestApp.newUser(user, "secret1", "跑者");
		// Start one hour ago in Unix seconds; the record lasts 1800 seconds.
		long begin = System.currentTimeMillis() / 1000 - 3600;
		JSONObject record = new JSONObject().put("GUID", UUID.randomUUID().toString())
				.put("UserID", account.getString("uid")).put("Device_id", BAND).put("TimeBegin", begin)
				.put("TimeEnd", begin + 1800).put("Flag", 1).put("Duration_t", 1800).put("Step_t", 4200)
				.put("Distance_t", 3200).put("Speed_t", 6.5).put("Calorie_t", 250).put("Time_s", 1800)
				.put("Time_w", 0).put("Step_w", 0).put("Distance_w", 0).put("Calorie_w", 0).put("Time_r", 0)
				.put("Step_r", 0).put("Distance_r", 0).put("Calorie_r", 0).put("Year", "2026").put("Month", "3")
				.put("Day", "14");
		// Uploads straight to the server, bypassing the app; ret 1 is success.
		assertEquals(1, TestApp.post("data/upload", new JSONObject().put("uid", account.getString("uid"))
				.put("token", account.getJSONObject("global_sesison").getString("token"))
				.put("data", new JSONArray().put(record))).getInt("ret"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.login(user, "secret1"))
				.setup().get();
		// No wait on the service here: the km text appears once the download reaches the UI; 3200
		// gives 3.2.
		TestApp.waitFor(() -> "3.2".equals(text(main, R.id.left_main_km)));
		assertEquals("250", text(main, R.id.left_main_cal));
		List<String[]> rows = localRecords();
		assertEquals(1, rows.size());
		assertEquals(record.getString("GUID"), rows.get(0)[0]);
		assertEquals("1", rows.get(0)[1]);
		assertEquals("3200", rows.get(0)[2]);
		// 再下载一次: 本地已有的记录不再插入
		Thread again = new Thread(new DownloadDBbyUid(main));
		again.start();
		again.join(15000);
		// The condition is always true, so this only gives TestApp.waitFor's own processing one
		// pass.
		TestApp.waitFor(() -> true);
		assertEquals(1, localRecords().size());
	}

	@Test
	public void uploadsEachPendingRecordWithItsOwnValuesAndKeepsTheUnsendable() throws Exception {
		MainActivity main = startMain("pending");
		SQLiteDatabase db = new DatabaseHepler(main).getWritableDatabase();
		// Three pending rows with movement types 1, 2 and 3.
		for (int i = 0; i < 3; i++) {// 第一条没有开始时间, 送不出去
			ContentValues v = new ContentValues();
			// Every numeric column gets "1"; only the identifiers, dates and type differ.
			for (String k : ("i_flag i_speed i_duration i_steps i_distance i_calories i_sduration i_wduration i_wspteps"
					+ " i_wdistance i_wCalories i_rduration i_rspteps i_rdistance i_rCalories").split(" ")) {
				v.put(k, "1");
			}
			// r0, r1, r2 plus a random UUID keep ids unique across runs.
			v.put("i_id", "r" + i + UUID.randomUUID());
			v.put("i_uid", account.getString("uid"));
			v.put("i_isupload", "0");
			v.put("i_start_date", i == 0 ? "" : "1700000000");
			v.put("i_end_date", "1700001800");
			v.put("i_year", "2026");
			v.put("i_month", "3");
			v.put("i_day", "14");
			v.put("i_latlog", "[]");
			// Only rows 1 and 2 can be sent, so Sports_mode values 2 and 3 sum to 5 in either
			// server order.
			v.put("i_movement_type", i + 1);
			db.insert("i_data", null, v);
		}
		Thread upload = new Thread(new UploadDBThread(main));
		upload.start();
		upload.join(15000);
		TestApp.waitFor(() -> true);
		JSONArray sent = serverRecords();
		assertEquals(2, sent.length());
		assertEquals(5, sent.getJSONObject(0).getJSONObject("value").getInt("Sports_mode")
				+ sent.getJSONObject(1).getJSONObject("value").getInt("Sports_mode"));
		List<String[]> rows = localRecords();
		// The row without a start date stays un-uploaded.
		assertEquals("0", rows.get(0)[1]);
		assertEquals("1", rows.get(1)[1]);
		assertEquals("1", rows.get(2)[1]);
	}

	/**
	 * Unique user, login, and a check that login leads to the main screen; returns once the BLE
	 * service is bound.
	 */
	private MainActivity startMain(String name) throws Exception {
		String user = name + System.nanoTime() + "@example.com";
		account = TestApp.newUser(user, "secret1", "跑者");
		Intent intent = TestApp.login(user, "secret1");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestApp.waitFor(() -> MainActivity.mBluetoothLeService != null);
		return main;
	}

	/** 手环广播自己: 所有正在扫描的回调都看到它 */
	private void advertise() throws Exception {
		// Copied because a callback may stop the scan and unregister itself while the loop runs.
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			// RSSI -60 with an empty scan record.
			cb.onLeScan(band, -60, new byte[0]);
		}
		TestApp.waitFor(() -> true);
	}

	/** 手环接受连接, 等主界面显示电量 */
	private BluetoothGatt connect(MainActivity main) throws Exception {
		return connect(main, "75%");
	}

	/** 连接, 等到侧边栏显示 shown (电量或连接状态) */
	private BluetoothGatt connect(MainActivity main, String shown) throws Exception {
		// The last GATT belongs to the most recent connectGatt; earlier ones are from earlier
		// connections.
		List<BluetoothGatt> gatts = shadowOf(band).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// Reports a connected state to the app's GATT callback.
		shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// shown may land in either view: a battery figure such as 75%, or a status such as 已连接.
		TestApp.waitFor(() -> shown.equals(text(main, R.id.battery_text)) || shown.equals(text(main, R.id.connect_text)));
		return gatt;
	}

	/** 一次运动的四个数据包 (FFFF 总计, EEEE/DDDD/CCCC 分段), flag 在每包第18字节 */
	private void sendRecord(BluetoothGatt gatt, int flag) throws Exception {
		// Two uppercase hex digits, e.g. flag 2 gives "02", appended as the last byte.
		String f = String.format("%02X", flag);
		notify(gatt, "2a98", "FF FF 00 00 00 1E 00 62 00 D0 07 DC 05 08 05 78 00 " + f);
		notify(gatt, "2a98", "EE EE 00 00 00 00 00 B0 04 00 00 40 06 B0 04 60 00 " + f);
		notify(gatt, "2a98", "DD DD 00 00 00 00 00 2C 01 00 00 90 01 2C 01 18 00 " + f);
		notify(gatt, "2a98", "CC CC 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " + f);
	}

	private void notify(BluetoothGatt gatt, String uuid, String hex) throws Exception {
		// Each pair is parsed in base 16 then narrowed, so FF becomes the byte -1.
		String[] parts = hex.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		// Packets always go to a characteristic of service 1892.
		BluetoothGattCharacteristic c = gatt.getService(uuid("1892")).getCharacteristic(uuid(uuid));
		c.setValue(b);
		// Calls the app's callback directly, as if the band had sent a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		TestApp.waitFor(() -> true);
	}

	private JSONArray serverRecords() throws Exception {
		// The token is the one the app saved in preferences at login.
		JSONObject res = TestApp.post("data/get", new JSONObject().put("uid", account.getInt("uid"))
				.put("token", prefs().getString("token", "")));
		// Any ret other than 1 gives an empty array.
		return res.getInt("ret") == 1 ? res.getJSONObject("data").getJSONArray("rows") : new JSONArray();
	}

	/** 本地 i_data: {i_id, i_isupload, i_distance} */
	private List<String[]> localRecords() {
		// Opens the app's database through the application context on each call.
		SQLiteDatabase db = new DatabaseHepler(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select i_id, i_isupload, i_distance from i_data", null);
		List<String[]> rows = new ArrayList<String[]>();
		while (c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		return rows;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("i_user", Context.MODE_PRIVATE);
	}

	private static byte[] value(BluetoothGatt gatt, String service, String ch) {
		// Null until the app writes to a characteristic created without a value.
		return gatt.getService(uuid(service)).getCharacteristic(uuid(ch)).getValue();
	}

	private static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int battery(MainActivity main) {
		// The resource id the battery image's background drawable was created from.
		return shadowOf(main.findViewById(R.id.battery_image).getBackground()).getCreatedFromResId();
	}

	/**
	 * Overload for an Activity; the one above takes any View, such as a list row.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static UUID uuid(String s) {
		// Expands a 16-bit id with the Bluetooth base UUID, e.g. "2a19" gives
		// 00002a19-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... chs) {
		// Each service is primary and holds the given characteristics in order.
		BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : chs) {
			s.addCharacteristic(c);
		}
		return s;
	}

	/** 有值的可读, 其余可写可通知 */
	private static BluetoothGattCharacteristic ch(String uuid, byte[] value) {
		BluetoothGattCharacteristic c;
		if (value != null) {
			c = new BluetoothGattCharacteristic(uuid(uuid), BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ);
			c.setValue(value);
		} else {
			c = new BluetoothGattCharacteristic(uuid(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
			// Adds the standard 2902 client configuration descriptor, which a client writes to
			// enable notifications.
			c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return c;
	}
}
