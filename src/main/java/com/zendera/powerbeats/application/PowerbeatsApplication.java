/*
 * Process-wide holder for run and race state, kept in static fields that the service and the
 * screens share. onCreate sets up the image loader, the chat SDK and the location client, and
 * binds VoicePlayService. During a run, addMatchSpeedItem records the first arrival at each whole
 * kilometre and tracks the quickest split. getMatchSpeedJson turns those arrivals into
 * per-kilometre seconds for upload. activitys maps keys to open screens so that one screen can
 * finish another.
 */
package com.zendera.powerbeats.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.bean.MatchSpeedData;
import com.zendera.powerbeats.bean.MatchSpeedItem;
import com.zendera.powerbeats.lyuck.service.VoicePlayService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 应用入口: 初始化图片加载, 绑定语音播放服务, 保存运动与PK的全局状态
 */
public class PowerbeatsApplication extends Application {

	private static PowerbeatsApplication instance;

	// 中国区: 手机注册, 群组与消息, 环信
	public static boolean isChina = false;

	// 系统原来的未捕获异常处理器: 各界面发出错误报告后交给它结束进程
	public static Thread.UncaughtExceptionHandler defaultHandler;

	public static ImageLoader imageLoader;
	public static DisplayImageOptions options;

	// 手环电量 (十六进制)
	public static String batteryInfo;
	// 本次运动的轨迹
	public static ArrayList<LngLat> latlngList = new ArrayList<LngLat>();

	// PK: 每公里到达的记录 (清空时重新计时)
	private static long raceStart = System.currentTimeMillis() / 1000;
	/**
	 * clear is overridden so that emptying the list also resets raceStart to the current second,
	 * which the first split is then measured from.
	 */
	public static List<MatchSpeedItem> matchlist = new ArrayList<MatchSpeedItem>() {
		private static final long serialVersionUID = 1L;

		@Override
		public void clear() {
			super.clear();
			raceStart = System.currentTimeMillis() / 1000;
		}
	};
	public static List<MatchSpeedData> matchdatalist = new ArrayList<MatchSpeedData>();
	public static int pk_km_i = 1000;
	public static int pk_num_i = 0;
	public static String pk_name = "";
	public static String pk_race_time = "";

	// 定时模式的秒数, 本次运动最快一公里的用时 (秒)
	public static int timeModel = 0;
	public static int timeModelTimeSum = 0;
	public static boolean isMovement = false;
	public static boolean isMovementFinish = false;
	public static boolean isBeingMovement = false;

	/**
	 * Each key holds only the most recent Activity added under it; finishActivity removes the
	 * entry before finishing it.
	 */
	private static Map<String, Activity> activitys = new HashMap<String, Activity>();

	public LocationClient mLocationClient;
	private VoicePlayService mService;

	private ServiceConnection voiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((VoicePlayService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The previous default handler is saved here, before anything else can replace it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// True only when the device locale's country is "CN", the country of Locale.CHINA.
		isChina = Locale.CHINA.getCountry().equals(
				getResources().getConfiguration().locale.getCountry());

		imageLoader = ImageLoader.getInstance();
		// init is skipped when the singleton loader has already been set up.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();

		EMChat.getInstance().init(this);
		mLocationClient = new LocationClient(this);
		// mService stays null until onServiceConnected runs, so getmService can return null early
		// on.
		bindService(new Intent(this, VoicePlayService.class), voiceConnection,
				BIND_AUTO_CREATE);
	}

	public static PowerbeatsApplication getInstance() {
		return instance;
	}

	public VoicePlayService getmService() {
		return mService;
	}

	public static void addActivity(String key, Activity activity) {
		activitys.put(key, activity);
	}

	public static void finishActivity(String key) {
		Activity activity = activitys.remove(key);
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * 每公里只记第一次到达的时间
	 */
	public static void addMatchSpeedItem(MatchSpeedItem item) {
		for (MatchSpeedItem m : matchlist) {
			// Compares whole kilometres: 1003 m and 1950 m both give 1, so only the first reading
			// in each kilometre is kept.
			if (m.getKms() / 1000 == item.getKms() / 1000) {
				return;
			}
		}
		// The split starts at the previous kept item's time, or at raceStart for the first item.
		long last = matchlist.isEmpty() ? raceStart : matchlist.get(matchlist.size() - 1).getUtctime();
		matchlist.add(item);
		// 本次运动最快一公里的用时 (秒), 运动页显示为配速
		int split = (int) (item.getUtctime() - last);
		// Zero means no split yet. Example: arrivals 300 s and 540 s after the start give splits
		// of 300 and 240, which leaves 240.
		if (timeModelTimeSum == 0 || split < timeModelTimeSum) {
			timeModelTimeSum = split;
		}
	}

	/**
	 * 上传比赛用的每公里用时 {race_1: 秒, race_2: 秒, ...}
	 */
	public static JSONObject getMatchSpeedJson(Context context, int type) {
		JSONObject json = new JSONObject();
		long last = raceStart;
		// 比赛类型 1..8 = 1,2,3,5,10,15,21,42 公里
		int raceKm = new int[] { 0, 1, 2, 3, 5, 10, 15, 21, 42 }[type];
		try {
			for (MatchSpeedItem m : matchlist) {
				int km = m.getKms() / 1000;
				// Items are in arrival order, so the loop stops at the first kilometre beyond the
				// race distance. With type 4 and arrivals at km 1 to 6, it writes race_1 to
				// race_5.
				if (km > raceKm) {
					break;
				}
				// Each value is the gap since the previous entry; race_1 counts from raceStart.
				json.put("race_" + km, m.getUtctime() - last);
				last = m.getUtctime();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 运动中的定位: 交给系统的 LocationManager
	 */
	public static class LocationClient implements LocationListener {
		private LocationManager manager;
		private Location last;

		public LocationClient(Context context) {
			manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		public void start() {
			// Subscribes to every enabled provider with a 2 s minimum interval and no minimum
			// distance, delivered on the main thread. Whichever provider reports last sets last.
			for (String provider : manager.getProviders(true)) {
				manager.requestLocationUpdates(provider, 2000, 0, this,
						Looper.getMainLooper());
			}
		}

		public void stop() {
			manager.removeUpdates(this);
			// Also forgets the last fix, so a new run does not begin with an old point.
			last = null;
		}

		public Location getLastLocation() {
			return last;
		}

		@Override
		public void onLocationChanged(Location location) {
			last = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
