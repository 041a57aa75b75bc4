/*
 * Bound service that owns one GATT connection to the bracelet. Callers initialize, connect, and
 * then look up characteristics to read, write or subscribe. Replies arrive in mGattCallback, and
 * broadcastUpdate rebroadcasts each value as spaced hex with a numeric code. During a run, the
 * first live-data packet clears the race split state in PowerbeatsApplication and starts a timer.
 * The timer stores each new location in the i_location table, adds it to the track list and
 * broadcasts it.
 */
package com.zendera.powerbeats.server;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.db.DatabaseHepler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 手环的 GATT 服务: 连接、断开, 把手环的数据以广播发出; 运动中定时记录位置
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public final static String ACTION_CONNECT = "com.qiwo.bhald.action.connect";
	public final static String ACTION_DISCONNECT = "com.qiwo.bhald.action.disconnect";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.qiwo.bhald.action.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.qiwo.bhald.action.ACTION_DATA_AVAILABLE";
	public final static String UPDATE_LOCATION = "com.qiwo.bhald.action.UPDATE_LOCATION";
	public final static String EXTRA_DATA = "com.qiwo.bhald.action.EXTRA_DATA";
	public final static String EXTRA_UUID = "com.qiwo.bhald.action.EXTRA_UUID";

	private final static UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 60: 已连接 61: 已断开
	public int mConnectionState = 61;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private Timer locationTimer;
	/**
	 * Object identity of the last saved fix, used to skip repeats.
	 */
	private Location lastLocation;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = 60;
				sendBroadcast(new Intent(ACTION_CONNECT));
				// Services are discovered only after a connection; ACTION_GATT_SERVICES_DISCOVERED
				// follows if discovery succeeds.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = 61;
				sendBroadcast(new Intent(ACTION_DISCONNECT));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Nothing is broadcast when discovery fails.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status and are always forwarded.
			broadcastUpdate(characteristic);
		}
	};

	/**
	 * 特征值对应的数据编号 (SQLBroadcastReceiver 按编号处理)
	 */
	private static int uuidCode(UUID uuid) {
		// The 16-bit short id sits in the top 32 bits of the UUID:
		// 00002a19-0000-1000-8000-00805f9b34fb gives 0x2a19 and so 110. Any other UUID maps to 0.
		switch ((int) (uuid.getMostSignificantBits() >>> 32)) {
		case 0x2a19:
			return 110;// 电量
		case 0x2a91:
			return 111;// 开始/停止运动指令
		case 0x2a92:
			return 112;// 实时运动数据
		case 0x2a95:
			return 113;// 运动数据接收反馈
		case 0x2a97:
			return 114;// 用户信息
		case 0x2a98:
			return 115;// 完整运动数据
		case 0x2a96:
			return 116;// 对时
		case 0x2aa0:
			return 210;// 语音键
		default:
			return 0;
		}
	}

	private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		if (data == null || data.length == 0) {
			return;
		}
		// Matched by UUID text prefix; this value is stored as text and not broadcast.
		if (characteristic.getUuid().toString().startsWith("00002a29")) {
			// 固件版本
			getSharedPreferences("i_user", Activity.MODE_PRIVATE).edit()
					.putString("firmware_version", new String(data).trim()).commit();
			return;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// Bytes 0x01 and 0xFF become "01 FF ", which is sent trimmed as "01 FF".
			hex.append(String.format("%02X ", b));
		}
		int code = uuidCode(characteristic.getUuid());
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, hex.toString().trim());
		intent.putExtra(EXTRA_UUID, code);
		sendBroadcast(intent);
		// locationTimer is null only until the first live-data packet of a run, so this runs once
		// per run; stopTimer makes it possible again.
		if (code == 112 && PowerbeatsApplication.isMovement && locationTimer == null) {
			// 运动开始: 每公里的计时和最快一公里都从这里算起
			PowerbeatsApplication.matchlist.clear();
			PowerbeatsApplication.timeModelTimeSum = 0;
			startTimer();
		}
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		// False when the device has no Bluetooth adapter; connect refuses until this has
		// succeeded.
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false this is a direct attempt; the outcome arrives later in
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.e(TAG, "connect " + address);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// The GATT object is kept so close can release it later. close sets it to null, so
			// later calls are refused.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public BluetoothGattCharacteristic getCharacteristic(String service,
			String characteristic) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService s = mBluetoothGatt.getService(UUID.fromString(service));
		// Returns null when there is no connection or either UUID is absent; UUID.fromString
		// throws on malformed text.
		return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// False without a connection. True only means the read was started; the value arrives in
		// onCharacteristicRead.
		return mBluetoothGatt != null
				&& mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return mBluetoothGatt != null
				&& mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null
				|| !mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
			return false;
		}
		// Enabling notifications locally is not enough; the client configuration descriptor on the
		// device must also be written. If that descriptor is missing, this still returns true.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
		return true;
	}

	/**
	 * 运动中每5秒记录一次位置, 存入 i_location 并广播给地图
	 */
	private void startTimer() {
		final PowerbeatsApplication app = (PowerbeatsApplication) getApplication();
		// Location updates start before the timer so that fixes can come in.
		app.mLocationClient.start();
		// Daemon timer that first runs immediately and then on its own thread.
		locationTimer = new Timer(true);
		locationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Location location = app.mLocationClient.getLastLocation();
				// The same object as last time means no new fix has arrived.
				if (location == null || location == lastLocation) {
					return;
				}
				lastLocation = location;
				saveLocation(location);
			}
		}, 0, 5000);
	}

	private void saveLocation(Location location) {
		PowerbeatsApplication.latlngList.add(new LngLat(location.getLongitude(),
				location.getLatitude()));
		ContentValues values = new ContentValues();
		// Each row is tagged with the current user's i_uid, or "" when there is none.
		values.put("l_uid", getSharedPreferences("i_user", Activity.MODE_PRIVATE)
				.getString("i_uid", ""));
		values.put("l_latitude", String.valueOf(location.getLatitude()));
		values.put("l_longitude", String.valueOf(location.getLongitude()));
		values.put("l_time", String.valueOf(location.getTime()));
		values.put("l_address", "");
		values.put("l_code", "0");
		// A helper and a database connection are opened and closed for each insert.
		SQLiteDatabase db = new DatabaseHepler(this).getWritableDatabase();
		db.insert("i_location", null, values);
		db.close();
		Intent intent = new Intent(UPDATE_LOCATION);
		intent.putExtra("geoLat", location.getLatitude());
		intent.putExtra("geoLng", location.getLongitude());
		sendBroadcast(intent);
	}

	public void setClearLocation() {
		// Forgets the last saved fix, so the next tick stores the current fix even if it is the
		// same object.
		lastLocation = null;
	}

	public void stopTimer() {
		if (locationTimer != null) {
			// Setting this to null lets the next live-data packet of a run start a fresh timer.
			// The location client is not stopped here.
			locationTimer.cancel();
			locationTimer = null;
		}
	}
}
