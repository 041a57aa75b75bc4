/*
 * Runs the app's main screen. A left slide-out menu swaps different content views into one body
 * layout, and the activity also manages the connection to a Bluetooth LE wristband. ConnectHandler
 * is handed to the ConnectReceiver registered in addWidget and reacts to numeric status codes in
 * msg.arg1. The bound BluetoothLeService sits in a static field that other screens can reach.
 * After a connect, a worker thread writes a timed sequence of characteristics to the band.
 * Reconnection runs ScanClass against the address saved as i_address in the "i_user" preferences,
 * while a Timer posts a timeout to DialogHandler that stops the scan.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMGroupManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.BLEListening;
import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonRecord;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.DownloadMode;
import com.zendera.powerbeats.c.CheckDB;
import com.zendera.powerbeats.function.Histoy;
import com.zendera.powerbeats.function.MatchSpeed;
import com.zendera.powerbeats.function.Movement;
import com.zendera.powerbeats.function.Record;
import com.zendera.powerbeats.function.Statistical;
import com.zendera.powerbeats.function.WeiXi;
import com.zendera.powerbeats.handler.BatteryHandler;
import com.zendera.powerbeats.lyuck.app.CreateGroupActivity;
import com.zendera.powerbeats.lyuck.app.GroupSearchActivity;
import com.zendera.powerbeats.lyuck.broadcast.NewMessageBroadcastReceiver;
import com.zendera.powerbeats.lyuck.function.Group;
import com.zendera.powerbeats.lyuck.function.Msg;
import com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener;
import com.zendera.powerbeats.receiver.ConnectReceiver;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.zendera.powerbeats.test.DBTest;
import com.zendera.powerbeats.thread.GetRecordThread;
import com.zendera.powerbeats.thread.LogoutThread;
import com.zendera.powerbeats.ui.LeftSliderLayout;
import com.zendera.powerbeats.util.SaveBitmapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public static flags below are shared with other screens; what each one means here follows
 * only from how this class reads and writes it.
 */
@SuppressLint("NewApi")
public class MainActivity extends SherlockFragmentActivity implements LeftSliderLayout.OnLeftSliderLayoutStateListener, View.OnClickListener {

	/**
	 * Result code that carries an "address" extra. onActivityResult treats any result with this
	 * code as a device choice and passes the address to MainConnect.
	 */
	public final static int STR_RESULT = 0x65;// 扫描界面返回值
	/**
	 * When false, a press on the title-bar left button opens the slider before the leftState check
	 * runs.
	 */
	public static boolean LeftMotionEventState = true;
	/**
	 * Set true only when MainConnect's connect request returned true, and cleared on disconnect.
	 * While it is false, the connected case of ConnectHandler ignores the event. While it is true,
	 * MainConnect skips a new connect request.
	 */
	public static boolean connectState = false;

	/**
	 * While true, a disconnect event does not start the automatic rescan.
	 */
	public static boolean isAllowConnectState = false;// 是否允许连接,默认为false;
	/**
	 * Set by the left_connect click when the user disconnects. The next disconnect event clears it
	 * instead of rescanning, so the disconnect after that rescans normally.
	 */
	public static boolean isMyDiconnected = false;// 判断是否我自己断开的  为true时：是我们用户自己点击（断开）按钮为true;

	/**
	 * Mirrors the slider's open state through OnLeftSliderLayoutStateChanged. onClick uses it to
	 * choose between close() and open().
	 */
	public static boolean leftState = false;
	/**
	 * Static, so the first bind in onServiceConnected clears it and the initial two-minute scan
	 * runs once for as long as the class stays loaded.
	 */
	public static boolean scanclassState = true;
	/**
	 * When set, onResume reloads the avatar from i_pic_path and clears the flag.
	 */
	public static boolean updatePhoto = false;

	private LeftSliderLayout leftSliderLayout;
	private TextView left_main_cal, left_main_km;
	private TextView left_user_message, left_user_set;
	private ActionBar bar;
	private SharedPreferences sp = null;
	/**
	 * Boolean "key" extra from the launching intent, default false. CheckDB runs only when it is
	 * false.
	 */
	private Boolean tag;

	private ImageButton btn_record, btn_statistical, btn_search, btn_add;
	private LinearLayout main_linear_body, left_connect;
	/**
	 * Movement view currently shown. It is replaced by each setMovementView call, and connection
	 * title and battery updates from ConnectHandler are forwarded to it.
	 */
	private Movement movement = null;
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter btAdapter;
	private BroadcastReceiver receiver;
	/**
	 * Pending scan timeout built by startTask and scheduled by the caller. closeTimer or the next
	 * startTask cancels it.
	 */
	private TimerTask ScanTask;
	/**
	 * Set in onServiceConnected and nulled in onServiceDisconnected. Most paths that find it null
	 * bind the service again instead of connecting.
	 */
	public static BluetoothLeService mBluetoothLeService;
	/**
	 * Created lazily on first use and reused, so the same callback object is passed to both
	 * startLeScan and stopLeScan.
	 */
	private ScanClass scanclass;
	private ImageView user_iamge, battery_image;
	private TextView tv_nickname, battery_text, connect_text;

	/**
	 * Screen codes passed to setLeftBG. Some are also kept in selectTag to decide which title-bar
	 * buttons to restore.
	 */
	final private int MOVEMENTCODE = 0x00;// 随便跑跑
	final private int HISTOYCODE = 0x01;// 历史数据
	final private int STATUSTUCALCODE = 0x02;// 统计数据
	final private int RECORDCODE = 0x03;// 最佳纪录
	final private int SETTINGCODE = 0x04;// 设置标记

	final private int RADIOCODE = 0x05;// 微习标记
	final private int MATCH_SPEED = 0x06;// 配速
	private final int GROUPCODE = 0x07;// 群组菜单栏
	private final int MESSAGECODE = 0x08;// 消息界面

	private TextView title_text;
	private Button title_left_btn;
	/**
	 * Screen whose title-bar buttons the left button restores. -1 means none; setChangedView
	 * resets it to that value.
	 */
	private int selectTag = -1;

	public static List<DownloadMode> listEnqueue = new ArrayList<DownloadMode>();

	private OnekeyShare oks;

	// 扫描中为true
	private boolean blestate = false;

	/**
	 * Dispatches on msg.arg1, not msg.what. Codes: 60 connecting, 64 connected, 61 disconnected,
	 * LEFTALLDATACODE left-panel totals, 65 restart movement, 110 and 112 battery, Tag_Code run
	 * ended, 150112 connect to the address in msg.obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler ConnectHandler = new Handler() { // handler
		@Override
		public void handleMessage(Message msg) {
			Drawable drawable;
			switch (msg.arg1) {
			// Stops the address scan so a late scan hit does not start a second MainConnect. The
			// service state 60 set here is what the left_connect click later treats as "connected"
			// and tears down.
			case 60:
				// 正在连接
				mBluetoothLeService.mConnectionState = 60;
				if (scanclass != null) {
					scanclass.StopScan();
				}
				Toast.makeText(MainActivity.this,
						R.string.main_activity_zhengzailianjie, Toast.LENGTH_SHORT).show();
				break;

			case 64:// 连接成功
				// Acts only if MainConnect recorded a successful connect request. A stray
				// connected event while connectState is false changes nothing.
				if (connectState) {
					Log.e("", "----连接成功");
					Toast.makeText(MainActivity.this, R.string.connect_ok,
							Toast.LENGTH_SHORT).show();
					if (movement != null) {
						movement.setMovementTitle(true);
					}
					connect_text.setText(getResources().getString(
							R.string.Connect));
					connect_text.setTextColor(Color.WHITE);
					drawable = getResources()
							.getDrawable(R.drawable.connect);
					// setCompoundDrawables draws using the drawable's bounds, so without setBounds
					// the icon would have zero size and not appear.
					drawable.setBounds(0, 0,
							drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					// Set the Drawable on the TextView
					connect_text.setCompoundDrawables(drawable, null,
							null, null);
					if (mBluetoothLeService != null) {

						// Wraps the service for the listen and write calls below. It is final so
						// both worker threads can use the same instance.
						final BLEListening blelist = new BLEListening(
								mBluetoothLeService);
						// 去获取版本号
						blelist.ChangeListening(
								"0000180a-0000-1000-8000-00805f9b34fb",
								"00002a29-0000-1000-8000-00805f9b34fb");
						Log.e("", "----已向ble 发送---- 固件指令");
						// 以下各步之间要等手环响应: 在工作线程里等, 不阻塞界面
						new Thread(new Runnable() {
							@Override
							public void run() {
						// 写入密码
						try {
							Thread.sleep(400);
						} catch (InterruptedException e3) {
							e3.printStackTrace();
						}

						// The bytes of this literal are written as the password. The boolean
						// result of ChangeStepGauge is used only to choose whether to log.
						String  PWD = "BSH100";

						if (blelist.ChangeStepGauge(
								"00001892-0000-1000-8000-00805f9b34fb",
								"00002a9f-0000-1000-8000-00805f9b34fb", PWD.getBytes())) {
							  
							Log.e("data", "发送密码成功！");
						}

						try {
							Thread.sleep(850);
						} catch (InterruptedException e3) {
							e3.printStackTrace();
						}

						// 获取电量
						blelist.ChangeListening("0000180f-0000-1000-8000-00805f9b34fb",
								"00002a19-0000-1000-8000-00805f9b34fb");
						Log.e("", "----已向ble 发送---- 获取电池指令");
						SharedPreferences sp = getSharedPreferences("i_user",
								Activity.MODE_PRIVATE);
						// The UID stored at registration is sent to the band as its bytes. The
						// loop below only logs each byte value.
						String  UID = sp.getString("i_uid", ""); // 调用用户注册时提供的USER UID;
						Log.e("data", "UID:" + UID);
						byte[] bs = UID.getBytes();
						for (int i = 0; i < bs.length; i++) {
							Log.e("", "" + bs[i]);
						}
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (blelist.ChangeStepGauge(
								"00001892-0000-1000-8000-00805f9b34fb",
								"00002a9e-0000-1000-8000-00805f9b34fb",
								UID.getBytes())) {
							Log.e("", "----写入UID,监听电池电量");
						}

						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// User profile bytes are built by CommandByte.informationByte from the
						// same i_user preferences read just above.
						if (blelist.ChangeStepGauge(
								"00001892-0000-1000-8000-00805f9b34fb",
								"00002a97-0000-1000-8000-00805f9b34fb",
								CommandByte.informationByte(sp))) {
							Log.e("", "----写入用户信息成功。");

						}

		
						// Only when PowerbeatsApplication.isChina is set does this inner thread
						// wait 2200 ms and then listen on the voice characteristic. That is
						// roughly 1550 + 2200 = 3750 ms after the connected event.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// 延时后发送语音指令
								if(PowerbeatsApplication.isChina){
								try {
									Thread.sleep(2200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								blelist.ChangeListening(
										"00001892-0000-1000-8000-00805f9b34fb",
										"00002aa0-0000-1000-8000-00805f9b34fb");
								Log.e("", "----已向ble 发送--- 语音指令");
								 
								} }
						}).start(); 
							}
						}).start();
						
						// 显示电池电量
						Log.e("","-----------dianliang="+PowerbeatsApplication.batteryInfo);
						// Shows the battery value already cached in PowerbeatsApplication right
						// away, if there is one. The battery request on the worker thread runs
						// independently of this.
						if(PowerbeatsApplication.batteryInfo!=null){
						BatteryHandler batteryHandler = new BatteryHandler(
								battery_image,
								battery_text,
								PowerbeatsApplication.batteryInfo);
						batteryHandler.handler.sendMessage(new Message());}
					} else {
						// With no bound service, binds again. onServiceConnected will then set
						// mBluetoothLeService, but no connect is retried here.
						Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
						bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
					}

				}
				break;
			// Resets the screen to unpaired with 0% battery, then decides whether to start an
			// automatic rescan for the saved address.
			case 61:
				// 断线
				connectState = false;
				mBluetoothLeService.mConnectionState = 61;
				Toast.makeText(MainActivity.this,
						getString(R.string.main_activity_yiduankailianjie), Toast.LENGTH_SHORT).show();
				if (movement != null) {
					movement.setMovementTitle(false);
				}
				connect_text.setText(getResources().getString(
						R.string.pleass_pair));
				drawable = getResources().getDrawable(R.drawable.unconnect);
				// 这里最大的作用就是设置一个上下左右的偏移量，通常我们不是只改第一个0，而是全部都改成偏移量
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				// Set the Drawable on the TextView
				connect_text.setCompoundDrawables(drawable, null, null, null);
				battery_text.setText("0%");
				battery_image.setBackgroundResource(R.drawable.battery_0);
				Log.e("", "===正在扫描一分钟后结束"+isAllowConnectState);
				// Rescans only when reconnection is not blocked and the user did not disconnect. A
				// user disconnect just consumes isMyDiconnected.
				if (!isAllowConnectState) {
					if(!isMyDiconnected){
					// startTask must run first because it cancels the old Timer and builds a fresh
					// TimerTask. A cancelled Timer cannot schedule again, so a new daemon Timer is
					// created. The timeout is 7 * 60000 = 420000 ms.
					startTask();
					scanTimer = new Timer(true);
					scanTimer.schedule(ScanTask, 7 * 60000);

					// Releases the old connection before scanning so the next MainConnect starts
					// from a closed service.
					if (mBluetoothLeService != null) {
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						connectState = false;
					}

					// Sleeps 500 ms on the main thread, which this Handler was created on, between
					// closing the connection and starting the scan.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

					if (scanclass == null) {
						scanclass = new ScanClass();
					}
					scanclass.StartScan();

					Log.e("", "===正在扫描7分钟后结束");
				} else {
					isMyDiconnected = false;
				}}
				break;
			// Refreshes the left-panel calorie and distance totals from the cached record JSON.
			case GetRecordThread.LEFTALLDATACODE:
				// 左边栏 卡路里
				setLeftCALorKM();
				break;
			// Restarts the existing Movement view, or builds one if none exists yet.
			case 65:
				// 更新标记的模式
				if (movement != null) {
					movement.MovementStart();
				} else {
					setMovementView();
				}
				break;
			// msg.obj carries the battery reading that BatteryHandler shows. Movement is then sent
			// state 112 with a null value.
			case 110:
				// 电池电量

				BatteryHandler batteryHandler = new BatteryHandler(
						battery_image,
						battery_text,
						msg.obj.toString());
				batteryHandler.handler.sendMessage(new Message());
				 
				if (movement != null) {
					movement.setState(112, null);
				}
				break;
			// Passes the battery percentage text on to the Movement view.
			case 112:
				// 处理电量百分比
				if (movement != null) {
					movement.setState(112, msg.obj.toString());
				}
				break;
			// A finished run resets the movement label to the default free-run text with an empty
			// date.
			case MovementRunActivtiy.Tag_Code:
				
				if (movement != null) {
					movement.setMovementType(
									getString(R.string.suiyipaopao), "");
				}
				Toast.makeText(MainActivity.this, "本次运动已结束", Toast.LENGTH_SHORT).show();
				break;
			// Connects directly to the address carried in msg.obj, without scanning.
			case 150112:
				// 地址连接
				MainConnect(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Daemon Timer for the scan timeout. It is replaced each time a scan starts, and closeTimer
	 * cancels and nulls it.
	 */
	private Timer scanTimer;
	/**
	 * Assigned in onCreate only when PowerbeatsApplication.isChina is set.
	 */
	private MyGroupChangeListener groupChangeListener;// 关闭主界面(退出登录)时注销, 不把事件记到下一个用户名下

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Static context read by getHintType and getVoiceOnOff, which therefore work only after
		// this onCreate has run.
		context = this;

		// Applies to every thread. It composes a mail intent holding the SDK level, the device
		// model and the stack trace. The finally block makes the handler saved in
		// PowerbeatsApplication run even when startActivity throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);

				String versioncode = Build.VERSION.SDK_INT + "\n";
				String modela = Build.MODEL + "\n";

				String info = sw.toString();

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug@sports-app.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
						+ versioncode + "Model is " + modela + info);

				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});

		// Read before addWidget, which uses it to decide whether CheckDB runs.
		tag = getIntent().getBooleanExtra("key", false);
		bar = getSupportActionBar();
		// The bar is put in tab mode but hidden. setHistoyView later hands the same kind of bar to
		// Histoy.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.hide();

		getSupportFragmentManager();
		leftSliderLayout = (LeftSliderLayout) findViewById(R.id.main_slider_layout);
		leftSliderLayout.setOnLeftSliderLayoutListener(this);

		// Chat setup runs only when isChina is set. Priority 3 places this receiver relative to
		// others when the new-message broadcast is delivered in order.
		if(PowerbeatsApplication.isChina){
		EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
		NewMessageBroadcastReceiver msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		// 注册群聊相关的listener
		groupChangeListener = new MyGroupChangeListener();
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		 
		// Clears unread counts and marks the chat SDK as initialised, then turns off sound and
		// vibration for notifications.
		EMChatManager.getInstance().resetAllUnreadMsgCount();
		// 初始化
		EMChat.getInstance().setAppInited();
		EMChatOptions chatOptions=EMChatManager.getInstance().getChatOptions();
		chatOptions.setNotifyBySoundAndVibrate(false);
		}
		
			addWidget();
	}                                      

	/**
	 * Looks up the views, then loads the movement screen, registers the connection receiver, binds
	 * BluetoothLeService, prepares the local database, and asks for Bluetooth to be enabled when
	 * it is off. setMovementView must come after title_text and main_linear_body are found.
	 */
	private void addWidget() {
		sp = getSharedPreferences("i_user", Activity.MODE_PRIVATE);
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// 通过BluetoothManager获取一个本地的设备,即本地的蓝牙设备
		btAdapter = bluetoothManager.getAdapter();
		title_left_btn = (Button) findViewById(R.id.title_left_btn);

		left_connect = (LinearLayout) findViewById(R.id.left_connect);

		title_left_btn.setOnClickListener(this);
		left_connect.setOnClickListener(this);
		main_linear_body = (LinearLayout) findViewById(R.id.main_linear_body);
		battery_image = (ImageView) findViewById(R.id.battery_image);
		left_user_message = (TextView) findViewById(R.id.user_message);
		left_user_set = (TextView) findViewById(R.id.user_set);
		left_user_message.setOnClickListener(this);
		left_user_set.setOnClickListener(this);
		tv_nickname = (TextView) findViewById(R.id.user_nickname);

		battery_text = (TextView) findViewById(R.id.battery_text);
		connect_text = (TextView) findViewById(R.id.connect_text);
		left_main_cal = (TextView) findViewById(R.id.left_main_cal);// 左边栏卡路里数
																	// km数
		left_main_km = (TextView) findViewById(R.id.left_main_km);
		title_text = (TextView) findViewById(R.id.title_text);
		user_iamge = (ImageView) findViewById(R.id.user_image);

		btn_search = (ImageButton) findViewById(R.id.title_right_search);
		btn_add = (ImageButton) findViewById(R.id.title_right_add);
		btn_record = (ImageButton) findViewById(R.id.title_right_record);// 分享按钮
		btn_statistical = (ImageButton) findViewById(R.id.title_right_statistical);// 统计上移按钮

		// Outside the China build, the group and message menu entries are hidden.
		if(!PowerbeatsApplication.isChina){
			findViewById(R.id.left_group).setVisibility(View.GONE);
			findViewById(R.id.left_message).setVisibility(View.GONE);
		}
		setMovementView();// 加载默认的运动界面
		// 初始化注册广播
		receiver = new ConnectReceiver(ConnectHandler);
		registerReceiver(receiver, makeGattUpdateIntentFilter());
		// 绑定服务
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous. mBluetoothLeService stays null until onServiceConnected, which
		// also starts the first scan.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// 创建本地数据库，如果沒有的话
		DBTest db = new DBTest(this);
		db.QueryMovementDB();
		if (!tag) {
			new CheckDB(this).OnCheck();
		}

		// 蓝牙不可用时请求开启
		if (btAdapter == null || !btAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		tv_nickname.setText(sp.getString("i_nickname", ""));

		// 设置图片 user_iamge
		String str_photo = sp.getString("i_pic_path", "");

		// An empty path means no photo is stored, so the default image stays.
		if (!"".equals(str_photo)) {
			PowerbeatsApplication.imageLoader.displayImage(str_photo,
					user_iamge, PowerbeatsApplication.options);
		}
	}

	/**
	 * Keeps the static leftState in step with the slider for onClick's toggle.
	 */
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		if (bIsOpen) {
			leftState = true;
		} else {
			leftState = false;
		}

	}

	/**
	 * Always returns true, so the slider may intercept every touch.
	 */
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent event) {
		return true;
	}

	/**
	 * Routes clicks from the title bar and the left menu. Menu entries replace the content of
	 * main_linear_body through the set...View methods.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Before opening the menu, re-shows the title-bar buttons that belong to the current
		// screen according to selectTag.
		case R.id.title_left_btn:
			switch (selectTag) {
			case STATUSTUCALCODE:
				btn_statistical.setVisibility(View.VISIBLE);
				break;
			case RECORDCODE:
				btn_record.setVisibility(View.VISIBLE);
				break;
			case GROUPCODE:
				btn_search.setVisibility(View.VISIBLE);
				btn_add.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			// Sliding is re-enabled on every press. Whether it opens or closes depends on
			// leftState, which the state listener keeps current.
			leftSliderLayout.enableSlide(true);
			if (!LeftMotionEventState) {
				leftSliderLayout.open();

			}

			if (leftState) {
				leftSliderLayout.close();
			} else {

				leftSliderLayout.open();
			}

			break;
		case R.id.user_message:
			// 查看消息
			setMsgView();
			break;
		case R.id.user_set:
			setSettingView();
			break;
		case R.id.user_image:
			DefaultLeftBG();
			Intent intent = new Intent(this, SettingAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.left_movement:
			setMovementView();
			break;
		case R.id.left_group:// 群组
			setGroupView();
			break;
		case R.id.left_history:
			setHistoyView();
			break;
		case R.id.left_statistical:
			setStatisticalView();
			break;
		case R.id.left_record:
			setRecordView();
			break;
		case R.id.left_weixin:
			setWeiXinView();
			break;
		case R.id.left_matchspeed:
			setMatchSpeedView();
			break;
		// If Bluetooth is off, stops scanning and requests enabling. Otherwise, when the service
		// is in state 60 (set by the connecting case), this is a user disconnect: it closes the
		// connection, sets isMyDiconnected so the disconnect event skips the rescan, and resets
		// the UI. In both service-present cases the scan list then opens with request code 100.
		case R.id.left_connect: 
			Log.e("", "--------1-------"+mBluetoothLeService);
			if (btAdapter.isEnabled() != true) {
				if (scanclass != null) {
					scanclass.StopScan();
				}
				// 强制开启蓝牙
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else {
				// 跳转选择连接的蓝牙
				if (mBluetoothLeService != null) {

					if (mBluetoothLeService.mConnectionState == 60) {
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						Log.e("", "--------2-------"+mBluetoothLeService);
						isMyDiconnected = true;
						connectState = false;
						connect_text.setText(getResources().getString(
								R.string.pleass_pair));
						Drawable drawable = getResources().getDrawable(
								R.drawable.unconnect);
						// 这里最大的作用就是设置一个上下左右的偏移量，通常我们不是只改第一个0，而是全部都改成偏移量
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						// Set the Drawable on the TextView
						connect_text.setCompoundDrawables(drawable, null, null,
								null);
						battery_text.setText("0%");
						battery_image
								.setBackgroundResource(R.drawable.battery_0);
						movement.setMovementTitle(false);
					}
					startActivityForResult(new Intent(this,
							BLEScanlistActivity.class), 100);

				} else {
					Log.e("", "--------3-------"+mBluetoothLeService);
				}
			}

			break;
		case R.id.title_right_search:
			// Marks the group screen as current so onResume rebuilds it when the launched activity
			// returns.
			isGroupView = true;
			// 搜索群组
			startActivity(new Intent(this, GroupSearchActivity.class));
			break;
		case R.id.title_right_add:
			isGroupView = true;
			// 创建群组
			startActivity(new Intent(this, CreateGroupActivity.class));
			break;
		case R.id.title_right_record:

			// 分享
			setShareRecord();
			break;

		case R.id.title_right_statistical:
			startActivity(new Intent(this, StatisticalDataActivity.class));
			break;
		default:
			break;

		}
	}

	/**
	 * Initialises the share SDK on every call. It saves a capture of the current screen through
	 * SaveBitmapUtil, attaches the image only if a path came back, and then shows the share
	 * dialog.
	 */
	@SuppressLint("SdCardPath")
	private void setShareRecord() {
		// 初始化SDK
		ShareSDK.initSDK(this);
		oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(getString(R.string.share));
		oks.setTitleUrl("http://sports-app.example");
		oks.setText("乐跑运动图片");

		String imagepath = SaveBitmapUtil
				.getandSaveCurrentImage(MainActivity.this);
		if (imagepath != null) {
			oks.setImagePath(imagepath);// 确保SDcard下面存在此张图片
		}

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * 还原选中状态
	 */
	private void setChangedView() {

		// Hides all four title-bar buttons and clears selectTag. Screens that need buttons show
		// them again after calling setLeftBG, so that order matters.
		btn_search.setVisibility(View.GONE);
		btn_add.setVisibility(View.GONE);
		btn_record.setVisibility(View.GONE);
		btn_statistical.setVisibility(View.GONE);
		selectTag = -1;
	}

	/**
	 * Each call builds a new Movement in main_linear_body and keeps it, so later handler events
	 * reach the view now on screen.
	 */
	public void setMovementView() {
		title_text.setText(getResources().getString(R.string.movement));
		setLeftBG(MOVEMENTCODE);

		// 初始化运动界面
		movement = new Movement(this, main_linear_body, btAdapter);

		leftSliderLayout.close();
	}

	/**
	 * Fetches the action bar again, sets tab mode and hides it, then gives it and the fragment
	 * manager to Histoy.
	 */
	public void setHistoyView() {
		title_text.setText(getResources().getString(R.string.history));
		setLeftBG(HISTOYCODE);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.hide();
		FragmentManager fraManager = getSupportFragmentManager();
		new Histoy(this, main_linear_body, bar, fraManager);
		leftSliderLayout.close();
	}

	/**
	 * Stores STATUSTUCALCODE in selectTag so the left button can bring the statistics button back
	 * after the menu hides it.
	 */
	public void setStatisticalView() {
		title_text.setText(getResources().getString(R.string.statistical));
		setLeftBG(STATUSTUCALCODE);
		btn_statistical.setVisibility(View.VISIBLE);
		selectTag = STATUSTUCALCODE;
		Statistical statistical = new Statistical(this, main_linear_body);
		statistical.StatisticalStart();
		leftSliderLayout.close();
	}

	public void setRecordView() {
		title_text.setText(getResources().getString(R.string.record));
		setLeftBG(RECORDCODE);
		btn_record.setVisibility(View.VISIBLE);
		selectTag = RECORDCODE;
		new Record(this, main_linear_body);
		leftSliderLayout.close();
	}

	/**
	 * MATCH_SPEED has no case in setLeftBG, so no menu entry stays highlighted on this screen.
	 */
	public void setMatchSpeedView() {
		title_text.setText(getResources().getString(R.string.matchspeed));
		setLeftBG(MATCH_SPEED);
		MatchSpeed match = new MatchSpeed(this, main_linear_body);
		match.RecordStart();
		leftSliderLayout.close();
	}

	public void setWeiXinView() {
		title_text.setText(getResources().getString(R.string.weixin));
		setLeftBG(RADIOCODE);
		new WeiXi(this, main_linear_body);
		leftSliderLayout.close();
	}

	/**
	 * Opens settings with request code 100. An exitTag extra in the result makes onActivityResult
	 * call onBackPressed.
	 */
	public void setSettingView() {
		setLeftBG(SETTINGCODE);
		startActivityForResult(new Intent(this, SettingActivity.class), 100);

	}

	/**
	 * 设置左边栏选中状态
	 * 
	 * @param index
	 */
	public void setLeftBG(int index) {
		// Clears isGroupView so onResume does not rebuild the group screen, resets highlights and
		// buttons, then highlights the entry for index. HISTOYCODE, SETTINGCODE, MATCH_SPEED and
		// MESSAGECODE have no case. setGroupView sets isGroupView back to true after this call.
		isGroupView = false;
		DefaultLeftBG();
		switch (index) {
		case MOVEMENTCODE:
			findViewById(R.id.left_movement).setBackgroundResource(
					R.drawable.btn_left_press);
			break;
		case GROUPCODE:
			findViewById(R.id.left_group).setBackgroundResource(
					R.drawable.btn_left_press);
			break;
		case STATUSTUCALCODE:
			findViewById(R.id.left_statistical).setBackgroundResource(
					R.drawable.btn_left_press);
			break;
		case RECORDCODE:
			findViewById(R.id.left_record).setBackgroundResource(
					R.drawable.btn_left_press);
			break;
		case RADIOCODE:
			findViewById(R.id.left_weixin).setBackgroundResource(
					R.drawable.btn_left_press);
			break;
		default:
			break;
		}
	}

	/**
	 * 还原默认选中状态
	 */
	public void DefaultLeftBG() {

		// Clears the highlight background of the five entries that setLeftBG can mark.
		setChangedView();
		findViewById(R.id.left_movement).setBackground(null);
		findViewById(R.id.left_group).setBackground(null);
		findViewById(R.id.left_statistical).setBackground(null);
		findViewById(R.id.left_record).setBackground(null);
		findViewById(R.id.left_weixin).setBackground(null);

	}

	/**
	 * Checks run in this order: result STR_RESULT, result RUNACTIVITY, request 88, request 100.
	 * For example, a request-100 result that carries STR_RESULT connects to its address, and
	 * exitTag is never read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (STR_RESULT == resultCode) {
			String address = data.getExtras().getString("address");
			MainConnect(address);
		} else if (resultCode == MovementRunActivtiy.RUNACTIVITY) {
			if (btAdapter.isEnabled() != true) {
				// 强制开启蓝牙
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else {
				startActivityForResult(new Intent(this,
						BLEScanlistActivity.class), 100);

			}
		} else if (requestCode == 88) {
			if (data != null) {
				// 跑步OK 传值
				String strType = data.getExtras().getString("strType");
				String strDate = data.getExtras().getString("strDate");
				if (movement != null) {
					movement.setMovementType(strType, strDate);
				}
			}
		} else if (requestCode == 100) {
			if (data != null) {
				// An exit request from the launched screen leaves this activity through
				// onBackPressed.
				if (data.getBooleanExtra("exitTag", false)) {
					onBackPressed();
				}
			}
		}
	}

	/**
	 * Actions the ConnectReceiver is registered for. The last two are plain strings used as action
	 * names.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qiwo.bhald.action.connect");
		intentFilter.addAction("com.qiwo.bhald.action.disconnect");
		intentFilter
				.addAction("com.qiwo.bhald.action.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.qiwo.bhald.action.UPDATE_MAINVIEW");
		intentFilter.addAction("com.qiwo.bhald.action.ACTION_DATA_INITIATIVE");
		intentFilter.addAction("com.qiwo.powerbeats.leftdata");
		intentFilter.addAction("BLEScanlistActivity");// 用于第一次连接修改UI
		intentFilter.addAction("MovementRunActivtiy");// 用于重开运动界面的信息
		return intentFilter;
	}

	/**
	 * Closes any current connection, then asks the service to connect only while connectState is
	 * false. On success it sets connectState and saves the address as i_address, which later scans
	 * look for. For example, after a disconnect event has set connectState to false, a scan hit
	 * calls this method, connect returns true, and i_address is rewritten. With no service bound,
	 * it only binds, so this call does not connect.
	 */
	public void MainConnect(String address) {
		Log.e("", "--------2----------已搜索到配对-------------------准备连接"
				+ address);
		Log.e("ceshi", "连接蓝牙address:" + address);
		if (mBluetoothLeService != null) {

			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();

			boolean result = false;
			if (!connectState) {
				result = mBluetoothLeService.connect(address);// 启动连接最新的连接
			}
			Log.e("", "----Connect request result蓝牙连接是否成功=" + result);

			if (result) {// 如果返回true的话成功连接BLE
				connectState = true;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("i_address", address);
				editor.commit();

			} else {
				connectState = false;
			}
		} else {
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * On each bind, stores the service and finishes the activity if initialize fails. On the first
	 * bind it also starts a timed scan of 2 * 60000 = 120000 ms for the saved address.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// 初始化一个配对引用
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			// 首次绑定时扫描上次连接的地址
			if (scanclassState) {
				scanclassState = false;
				startTask();
				scanTimer = new Timer(true);
				scanTimer.schedule(ScanTask, 2 * 60000);
				scanclass = new ScanClass();
				scanclass.StartScan();
				Log.e("", "====正在扫描一分钟后结束");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The service process went away. The paths that find the field null rebind before
			// connecting.
			mBluetoothLeService = null;
		}

	};

	/**
	 * Closes the GATT connection and removes the group listener before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
		super.onDestroy();
		Log.e(TAG, "------onDestroy");
	}

	/**
	 * Time of the last back press that showed the exit toast. 0 means none yet.
	 */
	private long exitTime = 0;

	/**
	 * Double back press to exit. Example: with exitTime 0, a press at t=10000 ms shows the toast
	 * and stores 10000. A press at 11500 ms (1500 ms later, not over 2000) clears the record
	 * preferences, starts LogoutThread and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				CommonM.setToast(MainActivity.this, getResources()
						.getString(R.string.finishapp));
				exitTime = System.currentTimeMillis();
			} else {
				SharedPreferences sp = getSharedPreferences(
						CommonRecord.RecordJsonDB, MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.clear();
				ed.commit();
				new Thread(new LogoutThread(this)).start();
				finish();
				onBackPressed();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the cached record JSON and expects data.count_calorie and data.count_distance as
	 * numeric strings. The cast truncates calories, so 123.9 shows as 123. Distance keeps one
	 * decimal, so 4.26 shows as 4.3, with the default locale's separator.
	 */
	public void setLeftCALorKM() {
		SharedPreferences sp = getSharedPreferences(CommonRecord.RecordJsonDB,
				MODE_PRIVATE);
		String str = sp.getString(CommonRecord.RecordStr, null);
		if (str != null) {
			try {
				JSONObject strJson = new JSONObject(str);
				strJson = strJson.getJSONObject("data");
				double cal = Double.parseDouble(strJson
						.getString("count_calorie"));
				int calorie = (int) cal;
				left_main_cal.setText(calorie + "");
				double dist = Double.parseDouble(strJson
						.getString("count_distance"));
				left_main_cal.setText(calorie + "");
				left_main_km.setText(String.format("%.1f", dist));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * LE scan callback that looks for the saved i_address. On a match while a scan is in progress,
	 * it posts arg1 1 with the address to DialogHandler. The scanning flag blestate belongs to the
	 * enclosing activity.
	 */
	public class ScanClass implements BluetoothAdapter.LeScanCallback {
		private BluetoothManager bluetoothManager = null;
		private BluetoothAdapter btAdapter;
		private String address = "";

		/**
		 * Finishes the activity when the device lacks LE support or has no adapter. The address
		 * read here is read again in StartScan.
		 */
		public ScanClass() {
			// 检测该设备是否支持蓝牙
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				CommonM.setToast(MainActivity.this, getResources()
						.getString(R.string.ble_not_supported));
				finish();
			}
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// 通过BluetoothManager获取一个本地的设备,即本地的蓝牙设备
			btAdapter = bluetoothManager.getAdapter();

			if (btAdapter == null) {
				CommonM
						.setToast(
								MainActivity.this,
								getResources().getString(
										R.string.error_bluetooth_not_supported));
				finish();
			} else {
				address = sp.getString("i_address", "");
			}
		}

		/**
		 * Reports the activity's blestate flag, which is true between StartScan and StopScan or a
		 * match.
		 */
		public boolean blestates() {
			return blestate;
		}

		/**
		 * 开始做扫描连接
		 */
		public void StartScan() {
			// Passes this object itself as the callback, so StopScan must use the same ScanClass
			// instance to end the scan.
			blestate = true;
			address = sp.getString("i_address", "");// 找最近配对的手环 (本次运行中可能刚在扫描界面配对)
			if (btAdapter != null) {
				btAdapter.startLeScan(this);
			}
		}

		/**
		 * 停止扫描
		 */
		public void StopScan() {
			blestate = false;
			if (btAdapter != null) {
				btAdapter.stopLeScan(this);
			}
		}

		/**
		 * Moves the work to the UI thread, so blestate and DialogHandler are only touched there.
		 * An empty saved address stops the scan on the first result.
		 */
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					String add = device.getAddress();
					if (add.equals(address) && blestate) {
						Log.e("", "--------1----------已搜索到配对-------------------"
								+ add);
						Message message = new Message();
						message.arg1 = 1;
						message.obj = add;
						DialogHandler.sendMessage(message);// 扫描到配对时
					}
					// 如果。为空
					if (address == null) {
						StopScan();
					}
					if (address.equals("")) {
						StopScan();
					}
				}

			});
		}
	}

	// 取消扫描计时器
	public void closeTimer() {
		// Cancels the pending timeout and its Timer and nulls both, so the next startTask builds
		// fresh ones. Does nothing when neither is set.
		if (ScanTask != null) {
			ScanTask.cancel();
			ScanTask = null;
		}
		if (scanTimer != null) {
			scanTimer.cancel();

			scanTimer = null;
		}
	}

	/**
	 * Cancels the old Timer and task and builds a new TimerTask but does not schedule it. Callers
	 * then create a new Timer and schedule it, because a cancelled Timer or TimerTask cannot be
	 * scheduled again.
	 */
	private void startTask() {

		if (scanTimer != null) {
			scanTimer.cancel();
		}

		if (ScanTask != null) {
			ScanTask.cancel();
			ScanTask = null;
		}
		// Runs on the Timer thread and posts arg1 2 to DialogHandler, which handles it on the main
		// thread.
		ScanTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.arg1 = 2;
				DialogHandler.sendMessage(message);// 配对不成功时,扫描到配对时间间隔耗尽,关掉搜索
			}
		};

	}

	/**
	 * Every message first cancels the timeout. arg1 1 connects to the found address and clears
	 * blestate, so further scan results post nothing. arg1 2 stops the scan after the timeout.
	 */
	@SuppressLint("HandlerLeak")
	private Handler DialogHandler = new Handler() { // handler
		@Override
		public void handleMessage(Message msg) {
			closeTimer();
			if (msg.arg1 == 1) {// 如果找到匹配的
				MainConnect(msg.obj.toString().trim());
				blestate = false;
			} else if (msg.arg1 == 2) {
				Log.e("", "===已停止扫描");
				if (scanclass != null) {
					scanclass.StopScan();
				}
			}
		}
	};

	private String TAG = "MainActivity";// log.e

	/**
	 * Reports the app opening to the stats endpoint with the stored UID. The request is
	 * asynchronous, so super.onStart is not held up.
	 */
	@Override
	protected void onStart() {
		String uid = getSharedPreferences("i_user", Activity.MODE_PRIVATE).getString("i_uid", "");
		String url = String.format("%s/frontend/open/?c=%s&user_id=%s&platform=android",
				CommonURL.SDCP_PATH, "YOUR_STATS_APP_KEY", uid);
		doGet(url, 1);
		super.onStart();
		Log.v(TAG, "onStart");
	}

	/**
	 * Reads the connection state from the visible label. Only when connect_text shows the unpaired
	 * text does it bind or close the service, start a 7-minute timed scan, sleep 500 ms on the
	 * calling thread, and scan for the saved address.
	 */
	private void getConnectBluetooth() {

		// 如果当前状态为未连接,则开始扫描:如果已连接,则不允许再次连接
		String strConnect = connect_text.getText().toString().trim();
		if (strConnect.equals(getString(R.string.pleass_pair))) {
			if (mBluetoothLeService == null) {
				Intent gattServiceIntent = new Intent(this,
						BluetoothLeService.class);
				bindService(gattServiceIntent, mServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
				connectState = false;
			}
			startTask();
			scanTimer = new Timer(true);
			scanTimer.schedule(ScanTask, 7 * 60000);
			// 连接
			try {
				Thread.sleep(500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			if (scanclass == null) {
				scanclass = new ScanClass();
			}
			scanclass.StartScan();
		}
	}

	/**
	 * True while the group screen, or a group activity launched from it, is current. onResume
	 * rebuilds the group view while it is set.
	 */
	private boolean isGroupView = false;

	/**
	 * isGroupView is set after setLeftBG, because setLeftBG clears it.
	 */
	public void setGroupView() {
		title_text.setText(getResources().getString(R.string.group));
		setLeftBG(GROUPCODE);
		btn_search.setVisibility(View.VISIBLE);
		btn_add.setVisibility(View.VISIBLE);
		selectTag = GROUPCODE;
		isGroupView = true;

		new Group(this, main_linear_body);
		leftSliderLayout.close();
	}

	/**
	 * MESSAGECODE has no case in setLeftBG, so no menu entry is highlighted while messages are
	 * shown.
	 */
	public void setMsgView() {
		title_text.setText(getResources().getString(R.string.message));
		setLeftBG(MESSAGECODE);
		Msg msg = new Msg(this, main_linear_body);
		msg.MsgStart();
		leftSliderLayout.close();
	}

	/**
	 * Reloads the avatar when updatePhoto is set, rebuilds the group screen or hides its buttons,
	 * then reports the "home" page to MobclickAgent.
	 */
	@Override
	protected void onResume() {
		Log.e("", "---------movementType="
				+ MovementSelectType.movementType
				+ "-------movementTypeSub="
				+ MovementSelectType.movementTypeSub);
		if (updatePhoto == true) {
			updatePhoto = false;
			// 设置图片 user_iamge
			String str_photo = sp.getString("i_pic_path", "");
			PowerbeatsApplication.imageLoader.displayImage(str_photo,
					user_iamge, PowerbeatsApplication.options);
		}
		if (isGroupView) {
			setGroupView();
			btn_search.setVisibility(View.VISIBLE);
			btn_add.setVisibility(View.VISIBLE);
		} else {
			btn_search.setVisibility(View.GONE);
			btn_add.setVisibility(View.GONE);
		}
		super.onResume();
	
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("home");
		MobclickAgent.onEvent(this, "home");
	}

	/**
	 * Ends the "home" page timing started in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("home");
	}

	/**
	 * Reports the app closing to the same stats endpoint as onStart, with the close path.
	 */
	@Override
	protected void onStop() {
		String uid = getSharedPreferences("i_user", Activity.MODE_PRIVATE).getString("i_uid", "");
		String url = String.format("%s/frontend/close/?c=%s&user_id=%s&platform=android",
				CommonURL.SDCP_PATH, "YOUR_STATS_APP_KEY", uid);
		Log.e(TAG, "------doget");
		doGet(url, 1);
		super.onStop();
		Log.e(TAG, "------onStop");
	}

	/**
	 * Sends an asynchronous GET through HttpUtils with a 10000 ms cache expiry for identical GET
	 * URLs. Success and failure are only logged.
	 */
	private void doGet(final String url, final int actionid) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(10000);
		Log.e(TAG, "------doget" + url);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("url=" + url);
						System.out.println("statusCode="
								+ responseInfo.statusCode);
						Log.e("", "--------------response="
								+ responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("url=" + url);
						System.out.println("msg=" + msg);
						System.out.println("error=" + error.toString());
					}
				});
	}

	/********************************* 获取设置相关参数 *************************************/
	private static Context context;

	/**
	 * Movement hint type from i_user, with 1 when none is stored.
	 */
	public static int getHintType() {
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Activity.MODE_PRIVATE);
		return sp.getInt("i_movementtype", 1);
	}

	/**
	 * The voice setting is stored as a string. "0", or a missing key (default "0"), returns true,
	 * and any other value returns false.
	 */
	public static Boolean getVoiceOnOff() {
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Activity.MODE_PRIVATE);
		String voice = sp.getString("i_voice", "0");
		return voice.equals("0") ? true : false;
	}

	/**
	 * Shows the stored nickname again, so a nickname changed while the activity was stopped
	 * appears on return.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		tv_nickname.setText(sp.getString("i_nickname", ""));

	}

}
