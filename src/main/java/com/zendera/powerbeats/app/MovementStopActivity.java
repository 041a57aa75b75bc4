/*
 * Shows the summary of a finished or recorded workout: a route map plus duration, distance, speed,
 * pace and calories. onCreate installs a crash reporter, forwards creation to the MapView, obtains
 * the map, binds views and listeners, and then lets setData fill everything in. That order matters
 * because setData draws on aMap and writes to the text views. The data comes from intent extras
 * when "strTag" is true, with the route as JSON, and from static live-run state otherwise. For
 * passed-in records, a background thread replays the route by posting messages to handler, which
 * redraws the map through drawLine with a moving marker.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.util.SaveBitmapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MovementStopActivity extends Activity implements View.OnClickListener {
	private TextView tv_finish;
	private TextView tv_title;
	private TextView tv_fenxiang;
	private TextView tv_date;
	private TextView tv_time;
	private TextView tv_juli;
	private TextView tv_km_h;
	private TextView tv_min_km;
	private TextView tv_cal;
	private TextView tv_movement_stop_date_sub;
	/**
	 * Moving replay marker. drawLine destroys the previous one before it adds a new one.
	 */
	private Marker marker = null;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Current replay position, written by the replay thread and read by handler. It is null on the
	 * last step, so the final redraw has no moving marker.
	 */
	private LatLng latLng;
	/**
	 * Route in map coordinates, rebuilt in setData from the LngLat points. drawLine reads it for
	 * the end marker.
	 */
	private ArrayList<LatLng> latlngList = new ArrayList<LatLng>();
	/**
	 * Duration in seconds and distance in meters, as the rate formulas in setData treat them.
	 */
	private int strTime;
	private int strKm;
	String strDate;
	private int strCal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movement_stop);
		// Replaces the process-wide default handler. It builds a report of SDK level, device model
		// and stack trace, and opens an email compose screen with it. The finally block then
		// passes the crash to the handler saved in PowerbeatsApplication, so the process still
		// ends even if startActivity throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);

				String sdkVersion = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String info = sw.toString();

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug@app.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is " + sdkVersion + "Model is " + model + info);
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		// Set to true while this screen exists; onStop resets it to false.
		MovementRunActivtiy.isCloseActivity = true;
		mapView = (MapView) findViewById(R.id.stop_map);
		// The MapView must receive onCreate before init calls getMap and before setData draws
		// anything.
		mapView.onCreate(savedInstanceState);

		// init must come before setData, which draws on aMap. initView must come before
		// addListener and setData, which both use the views.
		init();
		initView();
		addListener();
		setData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_finish = (TextView) findViewById(R.id.tv_title_left_btn);
		tv_title = (TextView) findViewById(R.id.tv_title_movement_stop);
		tv_fenxiang = (TextView) findViewById(R.id.tv_title_right_btn);
		tv_date = (TextView) findViewById(R.id.tv_movement_stop_date);
		tv_time = (TextView) findViewById(R.id.tv_movement_stop_time);
		tv_juli = (TextView) findViewById(R.id.tv_movement_stop_peisu);
		tv_km_h = (TextView) findViewById(R.id.tv_movement_stop_km_h);
		tv_min_km = (TextView) findViewById(R.id.tv_movement_stop_min_km);
		tv_cal = (TextView) findViewById(R.id.tv_movement_stop_cal);
		tv_movement_stop_date_sub = (TextView) findViewById(R.id.tv_movement_stop_date_sub);
	}

	/**
	 * addListener:注册监听
	 * 
	 */
	private void addListener() {
		tv_finish.setOnClickListener(this);
		tv_fenxiang.setOnClickListener(this);
	}

	/**
	 * 设置数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void setData() {
		// Missing extras default to 0. That leaves the distance at 0.00 and the speed and pace
		// fields untouched.
		strTime = getIntent().getIntExtra("strTime", 0);
		strKm = getIntent().getIntExtra("strKm", 0);
		strCal = getIntent().getIntExtra("strCal", 0);
		List<LngLat> lnglat = null;

		int strType = 0;
		String strTypeSub = "";
		// True means a record passed in through the intent; false means the run that just ended,
		// read from static state.
		Boolean selectTag = getIntent().getBooleanExtra("strTag", false);
		if (selectTag) {
			strDate = getIntent().getStringExtra("strDate");
			strTypeSub = getIntent().getStringExtra("strTypeSub");
			strType = getIntent().getIntExtra("strType", 0);

			String strLatLngList = getIntent().getStringExtra("strLatLog");
			tv_title.setText(getString(R.string.jiluxianqing));
			tv_finish.setBackgroundResource(R.drawable.movement_more_backs);
			tv_finish.setText(R.string.back);
			// A missing route leaves lnglat null, so nothing is drawn on the map.
			if (strLatLngList != null) {
				lnglat = setListLatLng(strLatLngList);
			}
		} else {
			lnglat = PowerbeatsApplication.latlngList;
			strType = MovementSelectType.movementType;
			strTypeSub = MovementSelectType.movementTypeSub;
			// A live run carries no date, so the current time is shown, formatted as
			// year-month-day hour:minute.
			Date date = new Date(System.currentTimeMillis());// 获取当前时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			strDate = sdf.format(date);
		}

		// Converts the points from LngLat to LatLng. The first drawLine shows the whole route with
		// no moving marker.
		if (lnglat != null && lnglat.size() > 0) {
			latlngList = new ArrayList<LatLng>();
			for (int i = 0; i < lnglat.size(); i++) {
				latlngList.add(new LatLng(lnglat.get(i).getLat(), lnglat.get(i).getLng()));
			}
			drawLine(latlngList, latlngList.size(), null);
			// Replay runs only for passed-in records. After a 1 s delay, it posts one message per
			// point every 100 ms, and each handler call redraws the route with the marker at point
			// i. The last step sets latLng to null, so with 3 points the marker shows at points 0
			// and 1 and then disappears.
			if (selectTag) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						int n = latlngList.size();
						for (int i = 0; i < n; i++) {
							if (i == n - 1) {
								latLng = null;
							} else {
								latLng = latlngList.get(i);
							}
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				thread.start();
			}
			// Centers the camera on the last point at zoom 14. This runs at once and does not wait
			// for the replay thread.
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size() - 1), 14));
		}

		tv_date.setText(strDate + "    " + MovementRunActivtiy.getMovementTypeSring(this, strType));
		tv_movement_stop_date_sub.setText(MovementRunActivtiy.getMovementTypeSubSting(this, strType, strTypeSub));
		tv_time.setText(CommonM.getTimeByS(strTime));
		// Converts meters to kilometers with two decimals: 5000 becomes 5.00.
		tv_juli.setText(String.format("%.2f", (double) strKm / 1000));
		// Speed and pace are set only when the distance is nonzero. Example: 5000 m in 1800 s
		// gives 5000*3600/(1000*1800) = 10.0 km/h, and a pace of 1800*(1000/5000)/60 = 6.0 min/km.
		if (strKm != 0) {
			double kmPerHour = strKm * 3600.0 / (1000.0 * strTime);
			tv_km_h.setText(String.format("%.1f", kmPerHour));
			double perKm = 1000.0 / strKm;
			double minPerKm = strTime * perKm / 60;
			tv_min_km.setText(String.format("%.1f", minPerKm));
		}
		tv_cal.setText(strCal + "");
	}

	/**
	 * Parses a JSON array into LngLat objects with Gson. Null or empty input returns null, which
	 * setData treats as no route.
	 */
	private List<LngLat> setListLatLng(String strLatLngList) {
		List<LngLat> lnglat = null;
		if (strLatLngList != null && !strLatLngList.equals("")) {
			Gson gson = new Gson();
			lnglat = gson.fromJson(strLatLngList, new TypeToken<List<LngLat>>() {
			}.getType());
		}
		return lnglat;
	}

	/**
	 * 逐点重绘回放轨迹
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				drawLine(latlngList, latlngList.size(), latLng);
			}
		};
	};

	/**
	 * 绘制路线
	 */
	private void drawLine(ArrayList<LatLng> list, int current, LatLng latlng) {
		aMap.clear();
		if (marker != null) {
			marker.destroy();
		}
		if (latlng != null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latlng).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.run_movement))).anchor(0.0f, 0.5f);
			marker = aMap.addMarker(markerOptions);
		}

		aMap.addMarker(new MarkerOptions().position(list.get(0)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nav_route_result_start_point))));
		if (list.size() > 1) {
			PolylineOptions polylineOptions = new PolylineOptions().addAll(list).color(Color.rgb(0, 255, 0)).width(14);
			aMap.addPolyline(polylineOptions);
			aMap.addMarker(new MarkerOptions().position(latlngList.get(list.size() - 1)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nav_route_result_end_point))));
		}
	}

	/**
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left_btn:
			finish();
			break;
		case R.id.tv_title_right_btn:
			/* 分享 */
			showShare();
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the map once; the null check keeps a repeated call from replacing it.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	/**
	 * Forwards the resume to the MapView. Analytics records the page as stopMovement and logs an
	 * event with the same name on each resume.
	 */
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("stopMovement");
		MobclickAgent.onEvent(this, "stopMovement");

	}

	/**
	 * Pause is forwarded to the MapView and ends the analytics page opened in onResume.
	 */
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("stopMovement");
	}

	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Captures the window's drawing cache and writes it as a JPEG at quality 90 into a
	 * screen-image folder under external storage. The file is named by a timestamp to the second.
	 * A toast confirms success; any exception is only printed.
	 */
	@SuppressLint("SimpleDateFormat")
	private void GetandSaveCurrentImage() {
		// 获取屏幕
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		Bitmap Bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888 );
		View decorview = this.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		Bmp = decorview.getDrawingCache();	

		String SavePath = getSDCardPath() + "/Zendera/ScreenImages";
		try {
			File path = new File(SavePath);
			String filepath = SavePath + "/Screen_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
			File file = new File(filepath);
			if (!path.exists()) {
				path.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			if (null != fos) {
				Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				Toast.makeText(this, R.string.run_map_jietu_baocun, Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Initializes the share SDK on each call, then sets up the one-key share panel with a
	 * notification icon, title, link, text and a screenshot path from SaveBitmapUtil. When no path
	 * comes back, the image is left unset.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		// 关闭sso授权
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// 标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.app.example");
		// text是分享文本
		oks.setText(getString(R.string.modiaoyundongtupian));
		// imagePath是图片的本地路径
		String imagepath = SaveBitmapUtil.getandSaveCurrentImage(this);
		if (imagepath != null) {
			oks.setImagePath(imagepath);
		}
		oks.show(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the flag that onCreate set, once the screen leaves view.
		MovementRunActivtiy.isCloseActivity = false;
	}
	/**
	 * 获取SDCard的目录路径功能
	 */
	private String getSDCardPath() {
	 	File sdcardDir = null;
	 	 //判断SDCard是否存在
	 	boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	 	if(sdcardExist) {
	 		sdcardDir = Environment.getExternalStorageDirectory();
	 	}
	 	return sdcardDir.toString();
	 }
}
