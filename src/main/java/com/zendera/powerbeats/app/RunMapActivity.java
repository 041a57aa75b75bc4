/*
 * Shows the current run on an AMap 2D map and updates its step, calorie and distance counters as
 * the run goes on. Route points come from PowerbeatsApplication.latlngList when the screen is
 * built, then from location broadcasts, and each change redraws the whole track through drawLine.
 * Data broadcasts go to ChangeHandler, which parses device frames in initiativeStep and keeps the
 * latest totals in fields. Stopping through the confirm dialog checks the Bluetooth link, switches
 * the device back to step counting and passes those totals to MovementStopActivity.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.zendera.powerbeats.Common.BLEListening;
import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.LngLat;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * 运动的地图显示
 * 
 */
public class RunMapActivity extends Activity implements View.OnClickListener  {
	private static final String Tag = "RunMapActivity";
	private SharedPreferences sp;
	private TextView tv_btn_back,tv_btn_point;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Track points in arrival order, built from the shared list in getLocationInfo or created by
	 * the receiver on the first fix; drawLine reads this field directly.
	 */
	private ArrayList<LatLng> latlngList;
	private TextView runmap_start_shoes,runmap_start_cal,runmap_start_km,tv_stop ;
	
	/**
	 * Copied from MainActivity's static reference in onCreate, so it can be null; stepGaugeMode
	 * does nothing when it is.
	 */
	private BluetoothLeService mBluetoothLeService;
	
	
	private BluetoothManager bluetoothManager = null;
	//蓝牙
	private BluetoothAdapter btAdapter;
	//蓝牙未打开提示
	private BaseHintDialog dialog;
	
	//总秒数
	private int strTime;
	//总路程米
	private int strKm;
	//总卡路里
	private int strCal;
	//平均速度
	private Double strSpeed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Tag", "RunMapActivity");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.run_map_activity);
		
		 // Replaces the process-wide default handler. On any uncaught exception it composes an
		 // email with the SDK level, device model and stack trace, and the finally block still
		 // passes the exception to the handler saved in PowerbeatsApplication, so the process ends
		 // as it would without this hook.
		 Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);

				// 系统版本号
				String sdkVersion = Build.VERSION.SDK_INT+"\n";

				// 手机型号
				String model = Build.MODEL+"\n";
				String info = sw.toString();
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug-report@vendor.example")); 
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
		        sendIntent.putExtra(Intent.EXTRA_TEXT,"Version code is "+sdkVersion+"Model is "+model+info );
		        try {
		        	startActivity(sendIntent);
		        } finally {
		        	// 交给系统原来的处理器结束进程
		        	if (PowerbeatsApplication.defaultHandler != null)
		        		PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
		        }
			}
		});
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();	
		// Same preference file that stepGaugeMode resets when a run ends.
		sp = getSharedPreferences("i_user", Activity.MODE_PRIVATE);
		runmap_start_shoes = (TextView)findViewById(R.id.runmap_start_shoes);
		runmap_start_cal = (TextView)findViewById(R.id.runmap_start_cal);
		runmap_start_km = (TextView)findViewById(R.id.runmap_start_km);
		tv_btn_back = (TextView)findViewById(R.id.tv_btn_gps_back);
		tv_btn_point = (TextView)findViewById(R.id.tv_btn_gps_point);
		tv_stop = (TextView)findViewById(R.id.movement_stop_btn_gps);
		tv_btn_back.setOnClickListener(this);
		tv_btn_point.setOnClickListener(this);
		tv_stop.setOnClickListener(this);
		//使用主界面的蓝牙服务
		mBluetoothLeService = MainActivity.mBluetoothLeService;
		
		mapView = (MapView)findViewById(R.id.map);
        // The map view must receive each activity lifecycle call; onResume, onPause,
        // onSaveInstanceState and onDestroy forward theirs below.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // Must follow mapView.onCreate, because init reads the view's map and draws any stored
        // route.
        init();
        ArrayList<LngLat> list = PowerbeatsApplication.latlngList;
        
        if(list != null){
        	Log.e("", "====map"+list.size());
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		addFilter();
	}
	
	  public void addFilter() {
			// Data frames are handed to ChangeHandler and location fixes are appended to the
			// track; the receiver registered here is unregistered in onDestroy.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE");
			intentFilter.addAction("com.qiwo.bhald.action.UPDATE_LOCATION");
			registerReceiver(mGattUpdateReceiver, intentFilter);
		}
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check limits map setup and initial route drawing to one pass per map instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			getLocationInfo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("运动显示地图");
		MobclickAgent.onEvent(this, "运动显示地图");
	}
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("运动显示地图");
	}
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		mapView.onDestroy();
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		//自定义系统定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.start_location));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

	}

	/**
	 * 获取list里面的经纬度
	 * 
	 */
	private void getLocationInfo() {
		ArrayList<LngLat> list = PowerbeatsApplication.latlngList;
		// A missing or empty shared list leaves latlngList null and the camera unmoved; the
		// receiver then creates the list on the first fix.
		if(list!= null && list.size() >0 ){
			latlngList = new ArrayList<LatLng>();
			for(int i=0;i<list.size();i++){
				// LngLat exposes getLat and getLng separately, while LatLng takes latitude first.
				latlngList.add(new LatLng(list.get(i).getLat(),list.get(i).getLng()));
			}
			drawLine(latlngList);
			Log.e("", "====3===定位的点="+list.size());
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			// Centres the camera on the newest point, the last one added, at zoom 17.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size()-1), 17));

		}
	}
	/**
	 * 划线
	 * 
	 * @param list
	 */
	private void drawLine(ArrayList<LatLng> list) {
		// Each redraw wipes every marker and line and rebuilds them from latlngList, so the map
		// shows exactly the current track. The list must hold at least one point, because the
		// start marker reads index 0.
		aMap.clear();
		/**
		 * 起点终点
		 */
		aMap.addMarker(new MarkerOptions()
				.position(latlngList.get(0))
				.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(this.getResources(),
								R.drawable.nav_route_result_start_point))));
		
		// With one point only the start marker appears; two or more add the green geodesic line of
		// width 14 and an end marker on the last point.
		if(latlngList.size() > 1){
			PolylineOptions polylineOptions = new PolylineOptions()
					.addAll(latlngList).color(Color.rgb(0, 255, 0))
					.width(14).geodesic(true);
		
			polylineOptions.visible(true);
			
			aMap.addPolyline(polylineOptions);
			
			aMap.addMarker(new MarkerOptions()
					.position(latlngList.get(latlngList.size() - 1))
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(this.getResources(),
									R.drawable.nav_route_result_end_point))));
		}
		}
	/*********************************监听方法开始*******************************/

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_btn_gps_back:
			finish();
			break;
		case R.id.movement_stop_btn_gps:
			// The positive button ends the run through stopMovement, and the negative button only
			// dismisses the dialog.
			BaseHintDialog bhd = new BaseHintDialog(this);
			bhd.setTextTop(getString(R.string.remove_member_info));
			bhd.setTextCenter(getString(R.string.niquedingjiesuyund));
			bhd.setPositiveButton(getString(R.string.jiesupaobu),
					new View.OnClickListener() {
						public void onClick(View v) {
							bhd.dismiss();
							stopMovement();
						}
					});
			bhd.setNegativeButton(getString(R.string.jixupaobu),
					new View.OnClickListener() {
						public void onClick(View v) {
							bhd.dismiss();
						}
					});
			break;
			
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns false even after finishing, so the key is reported as not handled.
		return false;
	}
	/**
	 * 提示是结束还是退出
	 */
	public void ExitDialog() {
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle(getString(R.string.run_map_system));
		isExit.setMessage(getString(R.string.run_map_jietu));
		isExit.setButton(getString(R.string.run_map_queding), listener);
		isExit.setButton2(getString(R.string.run_map_cancel), listener);
		isExit.show();
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the confirm button closes the activity; cancel falls to the default branch and
			// leaves it open.
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				RunMapActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	/***********************************监听方法结束**********************************/

	/***********************************广播器方法开始**********************************/
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.e("", "RunMapActivity==="+"收到的数据为："+action);
			if ("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE".equals(action)) {
				// Parsing is deferred to ChangeHandler; arg1 carries the UUID extra, or 0 when it
				// is absent.
				Message mess = new Message();
				mess.obj = intent.getStringExtra("com.qiwo.bhald.action.EXTRA_DATA");
				mess.arg1 = intent.getIntExtra("com.qiwo.bhald.action.EXTRA_UUID", 0);
				ChangeHandler.sendMessage(mess);
			}
			if("com.qiwo.bhald.action.UPDATE_LOCATION".equals(action)){
				// Missing extras default to 0, and the check below drops any fix with a zero
				// latitude or longitude.
				double geoLat = intent.getDoubleExtra("geoLat",0);
				double geoLng = intent.getDoubleExtra("geoLng",0);
				if (latlngList == null) {
					latlngList = new ArrayList<LatLng>();
				}
				if(geoLat != 0 && geoLng != 0){
					latlngList.add(new LatLng(geoLat,geoLng));
				// The first point of a new track reapplies the location style before drawing.
				if(latlngList.size() == 1){
					setUpMap();						
				}
				drawLine(latlngList);
				Log.e("", "RunMapActivity==="+"已画线："+action);
				}
			}
		}

	};

	/**
	 * 数据处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler ChangeHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 处理收到的数据的
			String dataStr = msg.obj.toString().trim();
			// Only frames tagged 112 are parsed; all others are ignored after trimming.
			switch (msg.arg1) {
				case 112:
					 initiativeStep(dataStr);
					break;
				default:
					break;
			}
		}
	};
	/***********************************广播器方法结束**********************************/
	/**
	 * 
	 * 判断跑步
	 * 
	 * @param dataStr
	 */
	public void initiativeStep(String dataStr) {
		// 这里开始查看跑步状态的改变
		String[] subs = dataStr.split(" ");
		//判断APP是否停止跑步方法
		if(subs[13].equals("01")){
			// Token 13 equal to "01" closes the screen, but the rest of the frame is still parsed
			// and displayed.
			finish();
		}
		// 时间
		int time0 = new BigInteger(subs[8], 16).intValue();
		// Tokens 8 to 11 form a little-endian seconds count: "3C 00 00 00" gives 60 s, and "00 01
		// 00 00" gives 256 s. The frame needs at least 14 space-separated hex tokens, or indexing
		// throws.
		int time1 = new BigInteger(subs[9], 16).intValue() * 256;
		int time2 = new BigInteger(subs[10], 16).intValue() * 256 * 256;
		// If the top byte is 80 hex or more, this product goes beyond int range and wraps
		// negative.
		int time3 = new BigInteger(subs[11], 16).intValue() * 256 * 256 * 256;
		//秒
		int timeAll = time0 + time1 + time2 + time3;
		// These totals feed MovementStopActivity and isMovementExit.
		strTime = timeAll;
		Log.e("time", "time:" + timeAll);
		//走步数
		int shoes0 = new BigInteger(subs[0], 16).intValue();
		int shoes1 = new BigInteger(subs[1], 16).intValue() * 256;
		
		// Steps come from tokens 0 and 1, low byte first: "10 02" gives 16 + 2*256 = 528.
		int shoes = shoes0 + shoes1;
		Log.e("", "走步:" + shoes + "=shoes0(" + shoes0 + ")+shoes1(" + shoes1
				+ ")");
		//路程
		int km0 = new BigInteger(subs[2], 16).intValue();
		int km1 = new BigInteger(subs[3], 16).intValue() * 256;
		//路程
		int km = km0 + km1;
		strKm = km;
		Log.e("", "路程(M):" + km + "=m0(" + km0 + ")+m1(" + km1 + ")");
		//速度
		int speed0 = new BigInteger(subs[4], 16).intValue();
		int speed1 = new BigInteger(subs[5], 16).intValue() * 256;
		// Speed tokens 4 and 5 are scaled by 0.001: "E8 03" gives (232 + 3*256) * 0.001 = 1.0.
		double speed = (speed1 + speed0) * 0.001;
		strSpeed = speed;
		//卡路里
		int cal0 = new BigInteger(subs[6], 16).intValue();
		int cal1 = new BigInteger(subs[7], 16).intValue() * 256;
		// Calories come from tokens 6 and 7 in the same byte order.
		int cal = cal0 + cal1;
		strCal = cal;
		Log.e("", "卡路里:" + cal + "=cal0(" + cal0 + ")+cal1(" + cal1 + ")");
		// Speed and time are stored but not shown on this screen.
		runmap_start_shoes.setText(String.valueOf(shoes));
		runmap_start_cal.setText(String.valueOf(cal));
		runmap_start_km.setText(String.valueOf(km));
	}
	
	/**
	 * 结束系统统计模式 停止运动，切换到计步模式
	 */
	public void stopMovement(){
			// Without a live connection, isConnectBLE builds its hint dialog and nothing else
			// happens, so the run continues.
			if(isConnectBLE()){
				PowerbeatsApplication.isBeingMovement = false;
				// The flag is cleared before the device is switched, and the screen closes whether
				// or not the switch succeeded.
				stepGaugeMode();
				finish();
		}
	}
	/**
	 * 判断蓝牙是否连接成功
	 * @return
	 */
	private boolean isConnectBLE() {
		// Returns true only when the shared service exists and MainActivity reports a connection;
		// both failing branches build the hint dialog and return false.
		if(MainActivity.mBluetoothLeService != null){
			if(MainActivity.connectState ==true){
				return true;
			}else{
				showDialog();
			}
		}else{
			showDialog();
		}
		return false;
	}
	/**
	 * 提示连接设备窗口
	 */
	private void showDialog(){
		dialog = new BaseHintDialog(this);
		dialog.setTextTop(getString(R.string.group_hint));
		dialog.setTextCenter(getString(R.string.ble_hint_s));
		dialog.setPositiveButton(null,new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// With Bluetooth absent or off, this asks the system to enable it using request
				// code 1. Otherwise it drops a connection whose state equals 60, then opens the
				// device scan list.
				dialog.dismiss();
				//判断是否打开蓝牙
				if (btAdapter == null || btAdapter.isEnabled() == false) {			
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    startActivityForResult(enableBtIntent, 1);
				}else{
					//判断点击时候是否连接设备 true连接 false断开 (服务未绑定时没有可断开的连接)
					if(MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState == 60){
						//断开连接
						MainActivity.mBluetoothLeService.disconnect();
						// close follows disconnect, and connectState is cleared so that
						// isConnectBLE reports no link afterwards.
						MainActivity.mBluetoothLeService.close();
						MainActivity.connectState = false;
					}
					//直接打开连接设备界面
					startActivity(new Intent(RunMapActivity.this,BLEScanlistActivity.class));
				}		
			}
		});
		dialog.setNegativeButton(null,new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.isShowing();
	}
	
	/**
	 * 打开计步器模式，默认清除运动的信息
	 */
	public void stepGaugeMode(){
		// With no service reference nothing happens: no result is set and the run data stay as
		// they are.
		if(mBluetoothLeService != null){
			BLEListening blelist = new BLEListening(mBluetoothLeService);
			Intent mIntent = new Intent("RunMapActivity");
			sendBroadcast(mIntent);
			//设置模式
			if(blelist.ChangeStepGauge("00001892-0000-1000-8000-00805f9b34fb", "00002a91-0000-1000-8000-00805f9b34fb",CommandByte.passiveMovement())){
				//打开软件对命令回调的权限
				blelist.ChangeListening("00001892-0000-1000-8000-00805f9b34fb", "00002a98-0000-1000-8000-00805f9b34fb");
				Intent intent = new Intent("com.qiwo.bhald.action.endpk");
				sendBroadcast(intent);
				
				PowerbeatsApplication.matchlist.clear();
				CommonM.setToast(this, getString(R.string.movement_run_beidong));
				
				//跳转运动结束界面
				Intent stopintent = new Intent(this, MovementStopActivity.class);
				// Totals are the fields last set by initiativeStep. They stay 0, and strSpeed
				// stays null, if no frame arrived.
				stopintent.putExtra("strTag", false);
				stopintent.putExtra("strTime", strTime);
				stopintent.putExtra("strKm", strKm);
				stopintent.putExtra("strCal", strCal);
				stopintent.putExtra("strSpeed", strSpeed);
				startActivity(stopintent);
				 
				// Resets the shared match counters and the stored run selection so the next run
				// starts from defaults; commit writes the preferences synchronously.
				PowerbeatsApplication.pk_km_i = 1000;
				PowerbeatsApplication.pk_num_i = 0;
				PowerbeatsApplication.matchlist.clear();
				PowerbeatsApplication.matchdatalist.clear();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("i_select_movement_km_sum", "0");
				editor.putInt("i_select_run_movement_type", MovementSelectType.MOVEMENTTYPEPAOPAO);
				editor.putString("i_select_run_movement_type_sub", "");
				editor.commit();
				
				mBluetoothLeService.setClearLocation();
				
				//停止定位
				((PowerbeatsApplication)getApplication()).mLocationClient.stop();
				PowerbeatsApplication.isMovement = false;
				mBluetoothLeService.stopTimer();
			}else{
				// If the mode command fails, the activity returns RUNACTIVITY as its result code
				// and closes instead.
				thisfinish(mBluetoothLeService);
			}	
		}
	}
	//去activity
	public void thisfinish(BluetoothLeService mBluetoothLeServices){
		Log.e("tag", "判断结束");
		Intent data = new Intent();
		// The result intent has no extras; only the code carries meaning.
		setResult(MovementRunActivtiy.RUNACTIVITY, data);
		finish();
	}
	/**
	 * 判断运动条件是否达标
	 * @return
	 */
	private Boolean isMovementExit(){
		// Distance goals store whole kilometres in movementTypeSub: "5" gives 5000 m, which counts
		// as met once strKm reaches it.
		if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEJULI
				|| MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEZIDINGYI) {
			String sub = MovementSelectType.movementTypeSub;
			int kmLimit = Integer.parseInt(sub)*1000;
			if(strKm >= kmLimit){
				return true;
			}else{
				return false;
			}	
		} else if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPESHIJIAN) {
			// Time goals use "hours-minutes": "1-30" gives 3600 + 1800 = 5400 s, compared with
			// strTime. Text that does not parse throws NumberFormatException.
			String[] subs = MovementSelectType.movementTypeSub.split("-");
			int time = Integer.parseInt(subs[0])*(60*60)+Integer.parseInt(subs[1])*60;
			if(strTime >= time){
				return true;
			}else{
				return false;
			}					
		} else if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEJIANFEI) {
			// This type never counts as met, while any type not listed here counts as met.
			return false;
		}
		return true;
	}

}
