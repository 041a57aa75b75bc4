/*
 * Shows a live workout screen fed by step-counter packets from a Bluetooth LE band, and ends the
 * workout by switching the band back to its passive mode. Packets arrive as broadcasts.
 * mGattUpdateReceiver turns each one into a Message for ChangeHandler, which hands the hex text to
 * initiativeStep. That method decodes steps, distance, speed, calories, time and motion state,
 * stores them in fields, records race checkpoints and refreshes the views. A workout ends through
 * stopMovement or setEnd, and each resets race state held in PowerbeatsApplication before closing.
 * The receiver lives from onStart to onStop, so packets are handled only between those calls.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendera.powerbeats.Common.BLEListening;
import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.Common.Common;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.MatchSpeedItem;
import com.zendera.powerbeats.db.DatabaseHepler;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.zendera.powerbeats.thread.Race_upload_Thread;
import com.zendera.powerbeats.util.BaseHintDialog;
import com.zendera.powerbeats.util.PlayVoiceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extras read in onCreate are "type" (race kind 1 to 8, or -1 when absent), "name" and "uid" of
 * the opponent. A type above zero turns on race mode: the race panel, checkpoint uploads and a
 * confirm dialog on exit.
 */
public class MovementRunActivtiy extends Activity implements OnClickListener {

    /**
     * Values of packet byte 12, the motion state, matched in initiativeStep to pick the title text
     * and icon; any other value shows the stop icon with an empty title.
     */
    public static final int MOVEMENTSTOP = 0;
    public static final int MOVEMENTWALK = 1;
    public static final int MOVEMENTRUN = 2;

    /**
     * Also used as a broadcast action, sent just before the band is told to return to passive
     * mode.
     */
    public static final String Tag = "MovementRunActivtiy";

    public static int intMovementType = 10;
    public static int intMovementSelectType = 0;

    /**
     * Extra keys under which the step count and the displayed distance text are passed to
     * MovementMoreActivtiy.
     */
    public static final String STEPCOUNT = "stepcount";
    public static final String DISTANCE = "distance";
    /**
     * Result code set by thisfinish when the band could not be switched back to passive mode.
     */
    public static final int RUNACTIVITY = 42;
    public static final int Tag_Code = 120120;
    /**
     * Static flag checked in onResume; setting it from elsewhere makes this activity close itself
     * the next time it resumes.
     */
    public static Boolean isCloseActivity = false;
    private TextView movement_run_time_txt;
    private TextView movement_run_title_txt;
    private TextView movement_run_km_txt;
    private TextView movement_run_shoes;
    private TextView movement_run_cal;
    private TextView tv_movement_km_h;
    private TextView tv_btn_gps;
    private LinearLayout movement_run_time_txt_layout;
    private LinearLayout linearLayout_pk;
    private Button movement_run_title_left_btn;
    private Button movement_stop_btn;
    private ImageView movement_run_title_image;
    private BluetoothManager bluetoothManager = null;
    private BluetoothLeService mBluetoothLeService;
    private TextView tv_peisu;

    private BluetoothAdapter btAdapter;
    private BaseHintDialog dialog;

    private DatabaseHepler database;
    private SQLiteDatabase db;
    private SharedPreferences sp;
    private SharedPreferences sh;
    /**
     * True while the workout runs; stopMovement sets it false before calling stepGaugeMode, which
     * picks its active or passive branch from this value.
     */
    private boolean runState = true;
    /**
     * Latest values decoded by initiativeStep: steps, elapsed seconds, distance in meters,
     * calories and speed. They feed the goal checks and the extras sent to MovementStopActivity.
     */
    private int shoes;
    private int strTime;
    private int strKm;
    private int strCal;
    private Double strSpeed;

    private TextView textView_pk_type;
    private TextView textView_pk_name;
    private TextView textView_status;

    int status = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView adds content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movement_run);
        // Installs a process-wide handler that runs on any uncaught exception. It offers a mail
        // draft holding the SDK level, device model and stack trace, then passes the exception on
        // to the handler kept in PowerbeatsApplication.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // 获取手机数据，准备发送邮件
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);

                String toSystemVersion = Build.VERSION.SDK_INT + "\n";
                String toPhoneModel = Build.MODEL + "\n";

                String toErr = sw.toString();

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:bugreport@support.example"));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
                        + toSystemVersion + "Model is " + toPhoneModel + toErr);
                // The finally block runs the saved handler even if starting the mail activity
                // throws, so the process still ends the normal way.
                try {
                    startActivity(sendIntent);
                } finally {
                    // 交给系统原来的处理器结束进程
                    if (PowerbeatsApplication.defaultHandler != null)
                        PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
        // Missing extras leave matchtype at -1 and the names null, which keeps race mode off.
        // isReadyPk is set whenever an intent exists and turns on checkpoint recording in
        // initiativeStep, independent of matchtype.
        if (getIntent() != null) {
            isReadyPk=true;
            matchtype = getIntent().getIntExtra("type", -1);
            pkname = getIntent().getStringExtra("name");
            pk_uid=getIntent().getStringExtra("uid");
        }

        // The i_user preferences hold the saved workout selection, which stepGaugeMode resets when
        // the workout ends.
        sp = this.getSharedPreferences("i_user", Activity.MODE_PRIVATE);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();

        PowerbeatsApplication.isMovement = true;
        // Reuses the service instance held statically by MainActivity; it may be null, and each
        // BLE step in this class checks for that first.
        mBluetoothLeService = MainActivity.mBluetoothLeService;
        // addwidget must run after setContentView. It ends by calling stepGaugeMode, which
        // subscribes to the band's active step characteristic while runState is true.
        addwidget();
        setMovementType();
    }

    /**
     * Only logs the current mode from MovementSelectType; no state is changed.
     */
    private void setMovementType() {
        switch (MovementSelectType.movementType) {
            case MovementSelectType.MOVEMENTTYPEPAOPAO:
                Log.e("", "----现在是随意跑跑模式");

                break ;
            case MovementSelectType.MOVEMENTTYPESUPEI:
                Log.e("", "----现在是速配模式");

                break;
            case MovementSelectType.MOVEMENTTYPEJULI:
                Log.e("", "----现在是距离模式");

                break;
            case MovementSelectType.MOVEMENTTYPESHIJIAN:
                Log.e("", "----现在是时间模式");

                break ;
            case MovementSelectType.MOVEMENTTYPEJIANFEI:
                Log.e("", "----现在是减肥模式");

                break ;
            case MovementSelectType.MOVEMENTTYPEZIDINGYI:
                Log.e("", "----现在是自定义公里数模式");

                break ;
            default:
                break ;
        }

    }

    /**
     * Binds views and click listeners and shows the race panel when matchtype is above zero. It
     * then opens the local database and the s_location preferences and starts listening to the
     * band.
     */
    public void addwidget() {
        movement_run_time_txt = (TextView) findViewById(R.id.movement_run_time_txt);
        movement_run_title_txt = (TextView) findViewById(R.id.movement_run_title_txt);
        movement_run_shoes = (TextView) findViewById(R.id.movement_run_shoes);
        movement_run_cal = (TextView) findViewById(R.id.movement_run_cal);
        movement_run_km_txt = (TextView) findViewById(R.id.movement_run_km_txt);
        textView_pk_type=(TextView)findViewById(R.id.textView_pk_type);
        textView_pk_name=(TextView)findViewById(R.id.textView_pk_name);

        textView_status=(TextView)findViewById(R.id.textView_status);

        tv_movement_km_h = (TextView) findViewById(R.id.tv_movement_km_h);
        tv_peisu = (TextView) findViewById(R.id.movement_run_peisutime_txt);
        tv_btn_gps = (TextView) findViewById(R.id.tv_btn_gps);
        tv_btn_gps.setOnClickListener(this);

        movement_run_title_image = (ImageView) findViewById(R.id.movement_run_title_image);

        movement_stop_btn = (Button) findViewById(R.id.movement_stop_btn);
        movement_run_title_left_btn = (Button) findViewById(R.id.movement_run_title_left_btn);

        movement_stop_btn.setOnClickListener(this);
        movement_run_title_left_btn.setOnClickListener(this);

        movement_run_time_txt_layout = (LinearLayout) findViewById(R.id.movement_run_time_txt_layout);
        linearLayout_pk=(LinearLayout)findViewById(R.id.linearLayout_pk);
        movement_run_time_txt_layout.setOnClickListener(this);
        linearLayout_pk.setOnClickListener(this);
        System.out.println("matchtype="+matchtype);
        if(matchtype>0){
            linearLayout_pk.setVisibility(View.VISIBLE);
            // Labels are ordered by race kind, so matchtype 1 to 8 maps to index 0 to 7; for
            // example, matchtype 4 picks match_speed_5. matchtype must stay within 1 to 8 for this
            // lookup.
            String[] str = new String[]{getString(R.string.match_speed_1),getString(R.string.match_speed_2),getString(R.string.match_speed_3),getString(R.string.match_speed_5),getString(R.string.match_speed_10),
                    getString(R.string.match_speed_15),getString(R.string.match_speed_banmasai),getString(R.string.match_speed_quanmasai)};

            textView_pk_type.setText(str[matchtype-1]);
            textView_pk_name.setText("VS "+pkname);

        }else{
            linearLayout_pk.setVisibility(View.GONE);
        }

        // db stays open for the life of the activity and is used by stopMovement to tag location
        // rows.
        database = new DatabaseHepler(MovementRunActivtiy.this);
        db = database.getReadableDatabase();

        sh = getSharedPreferences("s_location", Activity.MODE_PRIVATE);

        stepGaugeMode();
    }

    /**
     * Listens for the data-available action only; its extras carry the packet text and a UUID
     * code.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onClick(View v) {

        // Dispatches taps on the title back button, race panel, GPS button, stats area and stop
        // button.
        switch (v.getId()) {

            case R.id.movement_run_title_left_btn:

                // In a race, leaving asks for confirmation through setEnd. Otherwise the screen
                // just closes and the shared workout state is left as it is.
                if(matchtype>0){
                    setEnd();
                }else{
                    finish();
                }
                break ;

            case R.id.linearLayout_pk:
                // Opens the race view with this screen's tag and the same race kind, opponent name
                // and uid received in onCreate.
                Intent pkIntent = new Intent();
                pkIntent.putExtra("tag", MatchSpeed_c.TAG_RUN_MOVEMENT);
                pkIntent.putExtra("type", matchtype);
                pkIntent.putExtra("name", pkname);
                pkIntent.putExtra("uid",pk_uid);
                pkIntent.setClass(MovementRunActivtiy.this, MatchSpeed_c.class);
                startActivity(pkIntent);
                break ;


            case R.id.tv_btn_gps:
                Intent mapIntent = new Intent(this, RunMapActivity.class);
                // Request code 1 is also used for the stats screen and the enable-Bluetooth
                // request.
                startActivityForResult(mapIntent, 1);

                break ;

            case R.id.movement_run_time_txt_layout:

                // Passes the current step count and the distance exactly as displayed, for example
                // "2.5" for 2500 meters.
                String stepcount = shoes + "";
                String distance = movement_run_km_txt.getText().toString();
                startActivityForResult(new Intent(this,
                        MovementMoreActivtiy.class).putExtra(
                        STEPCOUNT, stepcount).putExtra(DISTANCE,
                        distance), 1);

                break ;

            case R.id.movement_stop_btn:

                // Asks for confirmation; only the positive button ends the workout, through
                // stopMovement.
                BaseHintDialog bhd = new BaseHintDialog(this);
                bhd.setTextTop(getString(R.string.remove_member_info));
                bhd.setTextCenter(getString(R.string.niquedingjiesuyund));
                bhd.setPositiveButton(getString(R.string.jiesupaobu),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bhd.dismiss();
                                stopMovement();
                            }
                        });
                bhd.setNegativeButton(getString(R.string.jixupaobu),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                bhd.dismiss();
                            }
                        });

            default:
                break ;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key behaves like the title back button.
        if(matchtype>0){
            setEnd();
        }else{
            finish();
        }
    }

    /**
     * Confirm dialog for quitting a race. On confirm it switches the band to passive mode when a
     * service exists, announces the end of the race, resets the shared race state and closes.
     * pk_km_i goes back to 1000, pk_num_i goes to 0 and both match lists are cleared. Unlike
     * stepGaugeMode, it does not open the summary screen.
     */
    private void setEnd(){
        dialog = new BaseHintDialog(this);
        dialog.setTextCenter(getString(R.string.moverment_run_cencel));
        dialog.setPositiveButton(null, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (mBluetoothLeService != null) {

                    BLEListening blelist = new BLEListening(mBluetoothLeService);

                    // Broadcast sent before the passive-mode command is written, in the same order
                    // as stepGaugeMode.
                    Intent mIntent = new Intent(Tag);
                    sendBroadcast(mIntent);

                    // ChangeListening moves the subscription to the passive characteristic only
                    // when the passive-mode write reports success.
                    if (blelist.ChangeStepGauge("00001892-0000-1000-8000-00805f9b34fb",
                            "00002a91-0000-1000-8000-00805f9b34fb", CommandByte.passiveMovement())) {
                        blelist.ChangeListening("00001892-0000-1000-8000-00805f9b34fb",
                                "00002a98-0000-1000-8000-00805f9b34fb");
                        CommonM.setToast(
                                MovementRunActivtiy.this,
                                getString(R.string.movement_run_beidong));
                    }

                }

                // Sent even when no service is available, so race listeners always hear that the
                // race ended.
                Intent mIntentPk = new Intent("com.qiwo.bhald.action.endpk");
                sendBroadcast(mIntentPk);
                PowerbeatsApplication.matchlist.clear();
                PowerbeatsApplication.pk_km_i=1000;
                PowerbeatsApplication.pk_num_i=0;
                PowerbeatsApplication.matchlist.clear();
                PowerbeatsApplication.matchdatalist.clear();
                finish();
            }
        });
        dialog.setNegativeButton(null, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.isShowing();
    }

    // 停止运动
    public void stopMovement() {

        // Nothing happens without a live connection: isConnectBLE shows the reconnect dialog and
        // the workout keeps running.
        if (isConnectBLE()) {
            PowerbeatsApplication.matchlist.clear();
            // Computed while the fields still hold the last packet's values; the result is kept in
            // PowerbeatsApplication for other screens.
            PowerbeatsApplication.isMovementFinish = isMovementFinish();
            PowerbeatsApplication.isBeingMovement = false;

            // A new GUID replaces the placeholder code '0' on each matching i_location row,
            // grouping the points recorded during this run under one id. Common.GUID keeps that id
            // for other code.
            Common.GUID = UUID.randomUUID().toString();
            ContentValues cValues = new ContentValues();
            cValues.put("l_code", Common.GUID);
            db.update("i_location", cValues, "l_code = '0' ", null);

            // Clears the saved last position so the next run starts without one.
            SharedPreferences.Editor ed = sh.edit();
            ed.clear();
            ed.commit();

            // runState must be false before stepGaugeMode is called so that it takes the
            // passive-mode branch. finish then closes this screen, while MovementStopActivity, if
            // started there, shows the summary.
            runState = false;
            stepGaugeMode();
            finish();
        }
    }

    /**
     * True only when MainActivity holds a service and reports a connection; in every other case it
     * shows the reconnect dialog and returns false.
     */
    private boolean isConnectBLE() {

        if (MainActivity.mBluetoothLeService != null) {
            if (MainActivity.connectState) {
                return true;
            } else {
                showDialog();
            }

        } else {
            showDialog();
        }

        return false;

    }

    /**
     * Bluetooth hint dialog. With Bluetooth on, a connection whose state is 60 is torn down and
     * the scan list opens. With no adapter or Bluetooth off, the system enable request starts.
     */
    private void showDialog() {
        dialog = new BaseHintDialog(MovementRunActivtiy.this);
        dialog.setTextTop(getString(R.string.group_hint));
        dialog.setTextCenter(getString(R.string.ble_hint_s));
        dialog.setPositiveButton(null, new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (btAdapter != null && btAdapter.isEnabled()) {

                    // 服务未绑定时没有可断开的连接
                    if (MainActivity.mBluetoothLeService != null
                            && MainActivity.mBluetoothLeService.mConnectionState == 60) {
                        MainActivity.mBluetoothLeService.disconnect();
                        MainActivity.mBluetoothLeService.close();

                        // Cleared here so isConnectBLE reports no connection until a new one is
                        // made.
                        MainActivity.connectState = false;
                    }

                    startActivity(new Intent(MovementRunActivtiy.this,
                            BLEScanlistActivity.class));

                } else {

                    // Asks the system to turn Bluetooth on, using request code 1.
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);

                }

            }
        });
        dialog.setNegativeButton(null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.isShowing();
    }

    /**
     * Goal check for distance and custom modes, where movementTypeSub holds kilometers: "5" means
     * 5000 meters, and the result stays false while strKm is below that. Time mode reads
     * "hours-minutes"; for example, "1-30" gives 3600 + 1800 = 5400 seconds, compared with
     * strTime. Weight-loss mode always gives false, and any other mode gives true.
     */
    private Boolean isMovementExit() {
        if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEJULI
                || MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEZIDINGYI) {
            final String s = MovementSelectType.movementTypeSub;
            final int m = Integer.parseInt(s) * 1000;

            if (strKm < m) {
                return false;
            }

        } else if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPESHIJIAN) {
            // The text must contain both parts; a value such as "1" without a dash would make
            // ss[1] throw, and non-numeric parts make parseInt throw.
            String[] ss = MovementSelectType.movementTypeSub.split("-");
            int time = Integer.parseInt(ss[0]) * 3600
                    + Integer.parseInt(ss[1]) * 60;

            if (strTime < time) {
                return false;
            }
        } else if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEJIANFEI) {
            return false;

        } else {
            return true;

        }
        return true;
    }

    @Override
    protected void onStart() {
        // Paired with unregistering in onStop; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isCloseActivity) {
            // The flag is reset before finishing so that it does not also close the next instance.
            isCloseActivity = false;
            finish();
        }
        // MobclickAgent page timing starts here and ends in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("startMovement");
        MobclickAgent.onEvent(this, "startMovement");

    }

    // 运动中监听主动计步数据，停止时让手环切回被动模式
    public void stepGaugeMode() {

        // With no service, nothing is sent in either state.
        if (mBluetoothLeService != null) {
            BLEListening blelist = new BLEListening(mBluetoothLeService);

            // Running: subscribe to the active step characteristic, whose packets reach
            // initiativeStep.
            if (runState) {
                blelist.ChangeListening("00001892-0000-1000-8000-00805f9b34fb",
                        "00002a92-0000-1000-8000-00805f9b34fb");
            } else {

                Intent mIntent = new Intent(Tag);
                sendBroadcast(mIntent);

                // Stopping: write the passive-mode command. Success leads to the summary screen
                // and a full reset; failure leads to thisfinish.
                if (blelist.ChangeStepGauge("00001892-0000-1000-8000-00805f9b34fb",
                        "00002a91-0000-1000-8000-00805f9b34fb", CommandByte.passiveMovement())) {
                    blelist.ChangeListening("00001892-0000-1000-8000-00805f9b34fb",
                            "00002a98-0000-1000-8000-00805f9b34fb");

                    Intent intent = new Intent("com.qiwo.bhald.action.endpk");
                    sendBroadcast(intent);
                    PowerbeatsApplication.matchlist.clear();
                    CommonM.setToast(this, getString(R.string.movement_run_beidong));
                    // Summary extras: elapsed seconds, distance in meters, calories and speed from
                    // the last packet, with strTag false.
                    Intent stopintent = new Intent(MovementRunActivtiy.this,MovementStopActivity.class);
                    stopintent.putExtra("strTag", false);
                    stopintent.putExtra("strTime", strTime);
                    stopintent.putExtra("strKm", strKm);
                    stopintent.putExtra("strCal", strCal);
                    stopintent.putExtra("strSpeed", strSpeed);
                    startActivity(stopintent);
                    PowerbeatsApplication.pk_km_i=1000;
                    PowerbeatsApplication.pk_num_i=0;
                    PowerbeatsApplication.matchlist.clear();
                    PowerbeatsApplication.matchdatalist.clear();
                    // Resets the saved selection to free running, with a zero distance sum and no
                    // sub-parameter, so the next run starts from defaults.
                    SharedPreferences.Editor s = sp.edit();
                    s.putString("i_select_movement_km_sum", "0");
                    s.putInt("i_select_run_movement_type", MovementSelectType.MOVEMENTTYPEPAOPAO);
                    s.putString("i_select_run_movement_type_sub", "");
                    s.commit();
                    // Clears the service's location data, stops the app-wide location client and
                    // the service timer, and marks that no workout is active.
                    mBluetoothLeService.setClearLocation();
                    ((PowerbeatsApplication) getApplication()).mLocationClient
                            .stop();
                    PowerbeatsApplication.isMovement = false;
                    mBluetoothLeService.stopTimer();

                } else {
                    thisfinish(mBluetoothLeService);
                }

            }

        }
    }

    /**
     * Returns RUNACTIVITY to the caller and closes; the service argument is not read.
     */
    public void thisfinish(BluetoothLeService mBluetoothLeServices) {
        Log.e("tag", "判断结束");

        Intent data = new Intent();
        setResult(RUNACTIVITY, data);
        finish();
    }

    /*************************************** 藍芽區域 **************************************/

    @Override
    protected void onStop() {
        Log.e("", "-----执行onStop()");
        // Must match the registration made in onStart.
        unregisterReceiver(mGattUpdateReceiver);
        super.onStop();
    }

    /**
     * Copies the packet text and its UUID code into a Message and posts it to ChangeHandler.
     * Decoding therefore runs in the handler's message loop on the main thread, not inside
     * onReceive.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("test", "MovementRunActivtiy收到的数据为：" + action);
            if ("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE".equals(action)) {

                Message mess = new Message();
                mess.obj = intent
                        .getStringExtra("com.qiwo.bhald.action.EXTRA_DATA");
                // A missing UUID code defaults to 0, which ChangeHandler ignores.
                mess.arg1 = intent.getIntExtra("com.qiwo.bhald.action.EXTRA_UUID",
                        0);
                ChangeHandler.sendMessage(mess);

            }

        }
    };

    /*************************************** Handler區域 **************************************/

    @SuppressLint("HandlerLeak")
    private Handler ChangeHandler = new Handler() {

        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            // Only code 112 is decoded; messages with other codes are dropped.
            String dataStr = msg.obj.toString().trim();

            switch (msg.arg1) {

                case 112:
                    initiativeStep(dataStr);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Decodes one packet of space-separated hex bytes, least significant byte first: 0-1 steps,
     * 2-3 distance in meters, 4-5 speed in thousandths, 6-7 calories, 8-11 elapsed seconds, 12
     * motion state, 13 end flag. At least 14 tokens are needed, or the indexing throws. Fields are
     * written first; views change only when MainActivity.leftState is false.
     */
    @SuppressLint("DefaultLocale")
    public void initiativeStep(String dataStr) {
        Log.e("", "----" + dataStr);
        int i_movement_title_image_resid = R.drawable.movement_stop;
        String strStep = "";
        // The local strKm and strTime are display strings that hide the int fields of the same
        // names, so those fields are written through this.
        String strKm = "";
        String strTitle = "";
        String strTime = "";
        // Splits on single spaces; the text was trimmed in ChangeHandler, so no empty leading
        // token appears.
        String[] subs = dataStr.split(" ");

        // finish only schedules the close, so the rest of the packet is still decoded and shown.
        if (subs[13].equals("01")) {
            finish();
        }

        int time = 0;
        // Worked example: bytes 10 0E 00 00 give 16 + 14*256 = 3600 seconds.
        time += new BigInteger(subs[8],16).intValue();
        time = time + new BigInteger(subs[9], 16).intValue() * 256;
        time = time + new BigInteger(subs[10], 16).intValue() * 256 * 256;
        time = time + new BigInteger(subs[11], 16).intValue() * 256 * 256
                * 256;
        this.strTime = time;
        Log.e("", "----time:" + time);
        strTime = CommonM.getTimeByS(time);
        // Steps: bytes 2C 01 give 44 + 1*256 = 300.
        int shoe = new BigInteger(subs[0], 16).intValue();
        shoe = shoe + new BigInteger(subs[1], 16).intValue() * 256;
        this.shoes = shoe;
        Log.e("", "----步数:" + shoe);
        strStep = shoe + "";
        // Distance in meters: bytes C4 09 give 196 + 9*256 = 2500. It is stored in the field
        // before the race checks read it.
        int km=new BigInteger(subs[2], 16).intValue();
        km=km+ new BigInteger(subs[3],16).intValue()*256;
        this.strKm=km;

        int distance = km;
        // Checkpoint timestamp in whole seconds.
        long t_cur_time = System.currentTimeMillis() / 1000;
        Log.e("", "--mov--千米:"+distance);
        // Each 1000-meter band from 1000 to 42999 adds a MatchSpeedItem with this packet's time,
        // steps and distance, and each packet within a band adds another. Below 1000 meters, or
        // from 43000 on, nothing is added.
        if(isReadyPk){

            if((distance>=1000)&(distance<2000)){

                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // The goals of race kinds 1 to 8 sit at 1000, 2000, 3000, 5000, 10000, 15000,
                // 21000 and 42000 meters. Reaching the current kind's goal starts one upload with
                // code 100 and shows the finish text.
                if((matchtype==1)&(race_is_running)){
                    // race_is_running is cleared first so that later packets in this band or
                    // beyond do not start a second upload.
                    race_is_running=false;
                    // Builds the JSON for race kind 1 from the items collected so far; the reply
                    // comes back on race_upload_handler.
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,1);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish1, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=2000)&(distance<3000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                if((matchtype==2)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,2);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish2, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=3000)&(distance<4000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                if((matchtype==3)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,3);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish3, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=4000)&(distance<5000)){
                // 4000 meters is not the goal of any race kind, so this band only records a
                // checkpoint.
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=5000)&(distance<6000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // Race kind 4 finishes in this band, at 5000 meters.
                if((matchtype==4)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,4);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish5, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=6000)&(distance<7000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=7000)&(distance<8000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=8000)&(distance<9000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=9000)&(distance<10000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=10000)&(distance<11000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // Race kind 5 finishes at 10000 meters.
                if((matchtype==5)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,5);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish10, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=11000)&(distance<12000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=12000)&(distance<13000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=13000)&(distance<14000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=14000)&(distance<15000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=15000)&(distance<16000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // Race kind 6 finishes at 15000 meters.
                if((matchtype==6)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,6);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finish15, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=16000)&(distance<17000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=17000)&(distance<18000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=18000)&(distance<19000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=19000)&(distance<20000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=20000)&(distance<21000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=21000)&(distance<22000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // Race kind 7 finishes at 21000 meters.
                if((matchtype==7)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,7);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finishbanma, Toast.LENGTH_SHORT).show();
                }

            }else if((distance>=22000)&(distance<23000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=23000)&(distance<24000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=24000)&(distance<25000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=25000)&(distance<26000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=26000)&(distance<27000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=27000)&(distance<28000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=28000)&(distance<29000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=29000)&(distance<30000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=30000)&(distance<31000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=31000)&(distance<32000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=32000)&(distance<33000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=33000)&(distance<34000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=34000)&(distance<35000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=35000)&(distance<36000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=36000)&(distance<37000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=37000)&(distance<38000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=38000)&(distance<39000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=39000)&(distance<40000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=40000)&(distance<41000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=41000)&(distance<42000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
            }else if((distance>=42000)&(distance<43000)){
                MatchSpeedItem item= new MatchSpeedItem();
                item.setUtctime(t_cur_time);
                item.setSteps(shoe);
                item.setKms(distance);
                PowerbeatsApplication.addMatchSpeedItem(item);
                // Race kind 8 finishes at 42000 meters, the last band that records anything.
                if((matchtype==8)&(race_is_running)){
                    race_is_running=false;
                    JSONObject json = PowerbeatsApplication.getMatchSpeedJson(MovementRunActivtiy.this,8);
                    new Thread(new Race_upload_Thread(MovementRunActivtiy.this, race_upload_handler, 100,
                            matchtype, json, pk_uid, pkname)).start();
                    textView_status.setText(R.string.movement_run_finish);
                    Toast.makeText(MovementRunActivtiy.this, R.string.movement_run_finishquanma, Toast.LENGTH_SHORT).show();
                }

            }
        }



        // Speed: bytes D0 07 give 2000, and times 0.001 that is 2.0, shown later as "2.0".
        int tl_km = new BigInteger(subs[4], 16).intValue();
        tl_km = tl_km + new BigInteger(subs[5], 16).intValue() * 256;

        double speed = tl_km * 0.001;

        this.strSpeed = speed;
        // Calories: bytes 7B 00 give 123.
        int cal = new BigInteger(subs[6], 16).intValue();
        cal = cal + new BigInteger(subs[7], 16).intValue() * 256;
        this.strCal = cal;
        // 语音提示: 每跑完设置里的公里数报一次 (pk_num_i: 本次运动已报的次数)
        int hintKm = PowerbeatsApplication.pk_km_i * MainActivity.getHintType();
        // hintKm is meters per announcement: with pk_km_i 1000 and hint type 2 it is 2000. Then km
        // 4100 gives 2, which beats a pk_num_i of 1, so the count rises to 2 and one voice message
        // plays with 4 whole kilometers. pk_num_i goes back to 0 when a run ends.
        if (km / hintKm > PowerbeatsApplication.pk_num_i) {
            PowerbeatsApplication.pk_num_i = km / hintKm;
            if (MainActivity.getVoiceOnOff()) {
                new PlayVoiceUtil(this, km / 1000, cal, speed);
            }
        }

        // The motion state byte picks the title and icon.
        int type = new BigInteger(subs[12], 16).intValue();

        switch (type) {

            case MOVEMENTSTOP:// 0
                strTitle = getResources().getString(R.string.stop);
                i_movement_title_image_resid = R.drawable.movement_stop;

                break ;

            case MOVEMENTWALK:// 1
                strTitle = getResources().getString(R.string.walking);
                i_movement_title_image_resid = R.drawable.movement_walk;

                break ;

            case MOVEMENTRUN:// 2
                strTitle = getResources().getString(R.string.run);
                i_movement_title_image_resid = R.drawable.movement_run;

                break ;

            default:
                i_movement_title_image_resid = R.drawable.movement_stop;

                break ;
        }

        // Views update only while MainActivity.leftState is false; the fields above update either
        // way.
        if (MainActivity.leftState == false) {

            movement_run_title_image
                    .setBackgroundResource(i_movement_title_image_resid);
            movement_run_title_txt.setText(strTitle + "");
            movement_run_shoes.setText(strStep + "");
            // Reads the calories field, which holds the value decoded above.
            movement_run_cal.setText(strCal + "");
            // Below 10 km the full value is shown; for example, 2500 gives "2.5". From 10 km on it
            // is cut to two decimals: 12345 / 10 = 1234 by integer division, and / 100.0 gives
            // "12.34".
            if (km<10000) {

                strKm = (km / 1000.0) + "";
            } else {
                strKm = Math.round(km / 10) / 100.0 + "";
            }
            movement_run_km_txt.setText(strKm);

            movement_run_time_txt.setText(strTime);

            // A speed under 1.0 truncates to 0, so the previous text stays in place.
            if ((int) speed != 0) {
                // Formatted with one decimal in the default locale, so the separator follows the
                // device settings.
                tv_movement_km_h.setText(String.format("%.1f", speed));
            }

            // Pace comes from the shared timeModelTimeSum seconds, not from this packet: 330 gives
            // 5' 30''.
            int a_second_per = PowerbeatsApplication.timeModelTimeSum;
            int a_per_minute = a_second_per / 60;
            int a_per_second = a_second_per - a_per_minute * 60;
            String a_per_str = String.format("%02d' %02d''", a_per_minute,
                    a_per_second);
            tv_peisu.setText(a_per_str);
        }

    }

    /**
     * Uses the same goal rules as isMovementExit, but modes without a goal give false;
     * stopMovement stores the result in PowerbeatsApplication.isMovementFinish.
     */
    private Boolean isMovementFinish() {
        if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEJULI
                || MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPEZIDINGYI) {
            final String s = MovementSelectType.movementTypeSub;
            // parseInt throws if the sub-parameter is not a plain integer.
            final int m = Integer.parseInt(s) * 1000;

            if (strKm >= m) {
                return true;
            }
        } else if (MovementSelectType.movementType == MovementSelectType.MOVEMENTTYPESHIJIAN) {
            String[] ss = MovementSelectType.movementTypeSub.split("-");
            int time = Integer.parseInt(ss[0]) * 3600
                    + Integer.parseInt(ss[1]) * 60;

            if (strTime >= time) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a position as floats in s_location by formatting each Double as text and parsing it
     * back. A null argument becomes "null", which makes parseFloat throw; stopMovement clears
     * these values.
     */
    public void SaveLocation(Double geoLat, Double geoLng) {

        SharedPreferences.Editor ed = sh.edit();
        ed.putFloat("s_latitude", Float.parseFloat((String.valueOf(geoLat))));
        ed.putFloat("s_longitude", Float.parseFloat((String.valueOf(geoLng))));
        ed.commit();

    }

    @Override
    protected void onPause() {
        // Closes the page timing opened in onResume.
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("startMovement");
    }

    /**
     * Maps a mode constant to its label; unknown values fall back to the free-run label.
     */
    public static String getMovementTypeSring(Context context, int movementType) {
        String str = "";
        switch (movementType) {

            case MovementSelectType.MOVEMENTTYPEPAOPAO:

                str = context.getResources().getString(R.string.suiyipaopao);
                break ;

            case MovementSelectType.MOVEMENTTYPESUPEI:

                str = context.getResources().getString(R.string.peisuxunlian);
                break ;

            case MovementSelectType.MOVEMENTTYPEJULI:

                str = context.getResources().getString(R.string.julixunlian);
                break ;

            case MovementSelectType.MOVEMENTTYPESHIJIAN:

                str = context.getResources()
                        .getString(R.string.shijianxunlian);
                break ;

            case MovementSelectType.MOVEMENTTYPEJIANFEI:

                str = context.getResources().getString(R.string.jianfeixunlian);
                break ;

            case MovementSelectType.MOVEMENTTYPEZIDINGYI:

                str = context.getResources().getString(
                        R.string.zidingyixunlian);
                break ;

            default:
                str = context.getResources().getString(R.string.suiyipaopao);
                break ;
        }

        return str;
    }

    /**
     * Formats a mode's parameter for display. Pace mode appends the minutes-per-km unit; distance
     * and custom modes use special labels for "21" and "42" and otherwise append the km unit.
     * Weight-loss mode appends its unit, and other modes give an empty string.
     */
    public static String getMovementTypeSubSting(Context context, int type,
                                                 String strdata) {
        String str = "";
        switch (type) {

            case MovementSelectType.MOVEMENTTYPESUPEI:

                str = strdata
                        + context.getResources().getString(
                        R.string.fenzhonggongli);
                break ;

            case MovementSelectType.MOVEMENTTYPEJULI:
            {
                if (strdata.equals("21")) {
                    str = context.getResources().getString(R.string.match_speed_banma);
                } else if (strdata.equals("42")) {
                    str = context.getResources().getString(R.string.match_speed_quanma);
                } else {
                    str = strdata
                            + context.getResources().getString(R.string.km);
                }
                break ;
            }
            case MovementSelectType.MOVEMENTTYPESHIJIAN:

                // Time values are "hours-minutes": "0-30" gives 30 plus the minutes unit, "2-0"
                // gives 2 plus the hour unit, and "1-30" gives both. Text without a dash gives an
                // empty string.
                if (strdata.contains("-")) {
                    String[] strs = strdata.split("-");
                    if (strs[0].equals("0")) {
                        str = strs[1]
                                + context.getResources().getString(
                                R.string.minutes);
                    } else if (strs[1].equals("0")) {
                        str = strs[0]
                                + context.getResources()
                                .getString(R.string.hour);
                    } else {
                        str = strs[0]
                                + context.getResources()
                                .getString(R.string.hour) + strs[1]
                                + context.getResources()
                                .getString(R.string.minutes);
                    }
                }

                break ;

            case MovementSelectType.MOVEMENTTYPEJIANFEI:

                str = strdata
                        + context.getResources().getString(R.string.daka);
                break ;
            case MovementSelectType.MOVEMENTTYPEZIDINGYI:
                if (strdata.equals("21")) {
                    str = context.getResources().getString(R.string.match_speed_banma);
                } else if (strdata.equals("42")) {
                    str = context.getResources().getString(R.string.match_speed_quanma);
                } else {
                    str = strdata
                            + context.getResources().getString(R.string.km);
                }
                break ;

            default:
                break ;
        }

        return str;
    }
    /**
     * One-shot guard: the first race goal reached clears it, so at most one upload starts per
     * activity instance.
     */
    boolean race_is_running=true;
    /**
     * Receives the upload reply posted by Race_upload_Thread. Code 100 parses it as JSON and reads
     * its ret field, and a JSONException is only printed.
     */
    @SuppressLint("HandlerLeak")
    public Handler race_upload_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be non-null, since toString is called before the empty check; an empty
            // reply is skipped.
            String responseText = msg.obj.toString();
            if (!TextUtils.isEmpty(responseText)) {
                switch (msg.what) {

                    case 100:
                        try {
                            JSONObject json = new JSONObject(responseText);
                            json.getInt("ret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
            }

        }
    };
    /**
     * Opponent name and uid from the launch intent, passed on to the race view and the upload
     * thread; a matchtype of -1 means no race.
     */
    private String pkname;
    private String pk_uid;
    private int matchtype = -1;
    boolean isReadyPk=false;
}
