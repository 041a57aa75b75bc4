/*
 * Shows users near the device's position so they can be added to the chat group whose id comes in
 * the intent extra "group_id". onCreate fetches the group's members on a worker thread. Then, on
 * the UI thread, it starts AMap location and reads the platform LocationManager's last known fix.
 * Whichever first gives coordinates while nears is still null calls getNearbyUsers. That method
 * posts uid, token and coordinates to the server, drops rows whose uid is already a member and
 * binds the rest to NearsListAdapter. Confirm adds or invites the ids from adapter.getNearUsers(),
 * and a 12-second delayed run() stops AMap location if it never produced a fix.
 */
package com.zendera.powerbeats.lyuck.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.adapter.NearsListAdapter;
import com.zendera.powerbeats.lyuck.bean.Near;
import com.zendera.powerbeats.lyuck.util.GetToken;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能页面描述： 附近中找群用户页面.
 */
public class NearActivity extends Activity implements AMapLocationListener, Runnable {

    /**
     * Stays null until a server reply with nonzero total_rows is parsed; every location path
     * checks it for null, so once a list exists no further nearby request is sent.
     */
    List<Near> nears = null;
    public static final String NEAR_USER_IDS = "near_user_ids";
    /**
     * Built only after a parsed non-empty reply; the text watcher and the confirm button both
     * treat null as "nothing loaded yet".
     */
    private NearsListAdapter adapter;
    private EditText et_search; //搜索栏
    private ListView lv_nears;
    private ImageView iv_clear;
    /**
     * 是否打开搜索框
     */
    private boolean isOpenSearchBox = false;
    /**
     * Created lazily by showProgressDialog, at most once while the activity is not finishing.
     */
    private LoadingDialog progDialog;
    //定位
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Non-null only between startLocation and stopLocation; stopLocation resets it to null, so a
     * second stop (run() and later onPause) does nothing.
     */
    private LocationManagerProxy aMapLocManager = null;
    /**
     * Set only by AMap fixes; run() takes null here to mean AMap never located within 12 seconds,
     * even if a LocationManager fix was used.
     */
    private AMapLocation aMapLocation;
    /**
     * Created with the activity on the main thread, so the delayed run() posted through it also
     * runs on the main thread.
     */
    private Handler handler = new Handler();
    private String group_id;
    /**
     * Assigned on the worker thread in onCreate; if the server fetch fails it stays null and no
     * nearby user is filtered out.
     */
    private List<String> group_members; // 群成员
    /**
     * Reset for every parsed row before the member scan.
     */
    private boolean isGroupMember = false;
    private LocationListener locationListener; // GPS 不可用时的网络定位监听, 退出时注销


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_near);

        group_id = getIntent().getStringExtra("group_id");
        new Thread(new Runnable() { // 取群是网络请求, 在子线程里做; 取到群成员后再定位、找附近的人
            @Override
            public void run() {
                try {
                    // Blocking server call; on EaseMobException the stack trace is printed and
                    // location still starts below.
                    EMGroup group = EMGroupManager.getInstance().getGroupFromServer(group_id);
                    group_members = group.getMembers(); // 已是群成员的用户不在附近列表中显示
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
                // Location starts only after the member fetch has finished or failed, so the first
                // reply can already be filtered against group_members.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return; // 界面已关闭, 不再定位
                        }
                        //开始定位
                        startLocation();
                        initLocation();
                    }
                });
            }
        }).start();
        Log.d("GROUP_ID", group_id);
        // Runs this activity's run() 12000 ms later to give up AMap location if no AMap fix has
        // arrived by then.
        handler.postDelayed(this, 12000);

        // Replaces the process-wide default handler: any uncaught exception builds a report from
        // SDK level, device model and stack trace and opens a mail composer with it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                ex.printStackTrace(printWriter);
                String versionCode = Build.VERSION.SDK_INT + "\n";//版本号
                String model = Build.MODEL + "\n";
                String errorInfo = result.toString();

                Log.d("----[ERROR]----", "----" + result.toString());

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                String uriString = "mailto:bugs@app.example";
                sendIntent.setData(Uri.parse(uriString));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is " + versionCode + "Model is " + model + errorInfo);
                try {
                    // The finally block passes the exception on to the handler kept in
                    // PowerbeatsApplication even if startActivity throws.
                    startActivity(sendIntent);
                } finally {
                    // 交给系统原来的处理器结束进程
                    if (PowerbeatsApplication.defaultHandler != null)
                        PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
                }
            }
        });

        // View lookups need the layout set by setContentView above.
        addWidget();
    }

    private void addWidget() {
        et_search = (EditText) findViewById(R.id.et_search);
        lv_nears = (ListView) findViewById(R.id.lv_nears);
        lv_nears.setDividerHeight(0);
        //设置清空文本框
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        //设置监听者:输入时进行过滤
        et_search.addTextChangedListener(new TextWatcher() {
            // Each edit passes the trimmed text to the adapter's filter and shows the clear icon
            // only for non-empty text; before the first reply the adapter is null and typing
            // changes nothing.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    adapter.getFilter().filter(et_search.getText().toString().trim());
                    if (et_search.getText().toString().trim().length() > 0) {
                        iv_clear.setVisibility(View.VISIBLE);
                    } else {
                        iv_clear.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        //点击关闭按钮
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which resets the filter to empty and
                // hides the icon.
                et_search.getText().clear();
            }
        });
    }

    /**
     * 根据当前位置从服务器获取附近用户
     */
    private void getNearbyUsers() {
        // uid and token come from the "i_user" preferences; missing values are sent as empty
        // strings.
        SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
        String uid = sp.getString("i_uid", "");
        String token = sp.getString("token", "");
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("content-type", "application/json");
        // Body sent is a JSON object with uid, token, latitude and longitude, the coordinates as
        // numbers such as 31.2 and 121.5.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            Log.e("", "附近的群组===" + latitude + "," + longitude);
            // If building the JSON or the entity throws, the exception is printed and the POST
            // below still goes out without this body entity.
            params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Asynchronous POST; the callbacks below parse the reply, replace the list and adapter,
        // and close the dialog on both success and failure.
        http.send(HttpRequest.HttpMethod.POST, CommonURL.get_nearby_user, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LyuckDebug.showLog("");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (isUploading) {
                    LyuckDebug.showLog("upload: " + current + "/" + total);
                } else {
                    LyuckDebug.showLog("reply: " + current + "/" + total);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LyuckDebug.showLog("reply: " + responseInfo.result);
                JSONObject result = null;
                try {
                    result = new JSONObject(responseInfo.result);
                    //获取错误值
                    int resultCode = result.getInt("ret");
                    // With ret 0 nothing is parsed and nears stays null, so the next location fix
                    // sends the request again.
                    if (resultCode == 0) {
                        // 没有返回任何附近用户
                    } else {
                        JSONObject data = result.getJSONObject("data");
                        int total_rows = data.getInt("total_rows");
                        // total_rows 0 also leaves nears null; otherwise each element of rows
                        // holds its fields in a nested "value" object.
                        if (total_rows != 0) {
                            LyuckDebug.showLog("附近有" + total_rows + "用户!");
                            JSONArray rows = data.getJSONArray("rows");
                            nears = new ArrayList<Near>();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject jsonObject = rows.optJSONObject(i);
                                JSONObject value = jsonObject.getJSONObject("value");
                                String pic = "";
                                // isNull is true for both an absent key and a JSON null, so either
                                // gives an empty picture path.
                                if (!value.isNull("full_pic_path")) {
                                    pic = value.getString("full_pic_path");
                                }
                                // A missing uid, username, distance, coordinate or last_login
                                // throws JSONException, which skips the remaining rows and the
                                // adapter setup; the dialog is still dismissed below.
                                Near near = new Near(value.getString("uid"), value.getString("username"),
                                        value.getDouble("distance"), value.getDouble("addr_position_latitude"),
                                        value.getDouble("addr_position_longitude"),
                                        value.getLong("last_login"), pic);
                                isGroupMember = false;
                                // 查看该用户是否已经是群成员，如果是则不加入列表
                                if(group_members != null && group_members.size() != 0) {
                                    for (String memberId : group_members) {
                                        if (near.getId().equals(memberId)) {
                                            isGroupMember = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isGroupMember) {
                                    nears.add(near);
                                }
                            }
                            // The adapter receives every kept row, possibly none if all nearby
                            // users are already members.
                            adapter = new NearsListAdapter(NearActivity.this, nears);
                            lv_nears.setAdapter(adapter);
                            lv_nears.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    //不需要进入联系人信息页面
                                }
                            });
                        } else {
                            LyuckDebug.showLog("附近没有用户!");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure GetToken.getToken is called and nothing is retried here; nears stays
                // null, so a later location fix resends the request.
                LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
                GetToken.getToken(getApplicationContext());
                dissmissProgressDialog();
            }
        });
    }


    /**
     * Creates the LoadingDialog only once and not while finishing; later calls keep the existing
     * instance.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null && !NearActivity.this.isFinishing()) {
            progDialog = new LoadingDialog(NearActivity.this);
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so extra calls do nothing.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    /**
     * Dispatches clicks by view id for the search, clear, back and confirm controls.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
            case R.id.iv_search:
            case R.id.tv_search:
                // The box opens once; isOpenSearchBox is never reset in this class, so later
                // clicks on the search views do nothing.
                if (!isOpenSearchBox) {//如果搜索栏为关闭状态，则打开
                    isOpenSearchBox = !isOpenSearchBox;
                    // Scales width from 0 to full over 1000 ms with height unchanged, so the field
                    // grows out horizontally.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f);
                    scaleAnimation.setDuration(1000);
                    findViewById(R.id.tv_search).setVisibility(View.GONE);
                    et_search.setVisibility(View.VISIBLE); //设置搜索框可见
                    et_search.startAnimation(scaleAnimation);
                    et_search.setFocusable(true);
                    findViewById(R.id.iv_clear).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_clear:
                et_search.setText("");
                break;
            case R.id.group_near_back:
                finish();
                break;
            case R.id.group_near_confirm:
            case R.id.btn_near_confirm:
                // Shows a hint instead of changing the group when no adapter exists yet or
                // getNearUsers gives null or an empty array.
                if (adapter == null || adapter.getNearUsers() == null || adapter.getNearUsers().length == 0) {
                    Toast.makeText(this, R.string.add_member_info, Toast.LENGTH_SHORT).show();
                } else { // 对群组进行修改
                    // Group changes are network calls, so they run on a worker thread and post
                    // their UI effects back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String[] nearUsers = adapter.getNearUsers();
                            // The locally cached group is used first; the server is asked only
                            // when that is null.
                            EMGroup group = EMGroupManager.getInstance().getGroup(group_id);
                            try { // 获取群组
                                if (group == null) {
                                    group = EMGroupManager.getInstance().getGroupFromServer(group_id);
                                }
                                // 如果群主是自己,进行添加成员，否则发送邀请
                                if (EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
                                    EMGroupManager.getInstance().addUsersToGroup(group_id, nearUsers);
                                } else {
                                    EMGroupManager.getInstance().inviteUser(group_id, nearUsers, null);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NearActivity.this, R.string.group_add_member, Toast.LENGTH_SHORT).show();
                                        // Sets GroupInfoActivity's static isAddMember flag before
                                        // closing this screen.
                                        GroupInfoActivity.isAddMember = true;
                                        finish();
                                    }
                                });
                            } catch (EaseMobException e) {
                                // On failure the screen stays open with a failure toast, so the
                                // user can confirm again.
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NearActivity.this, R.string.group_add_member_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AMap location stops on every pause; only the onCreate path starts it.
        stopLocation();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("附近中找群成员");
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destory();
        }
        aMapLocManager = null;
    }

    /**
     * AMapLocationListener also declares the platform LocationListener callbacks; these stay empty
     * and only the AMapLocation overload below acts.
     */
    @Override
    public void onLocationChanged(Location location) {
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

    /**
     * Each AMap fix updates the coordinates, but a request is sent only while nears is null, so
     * repeated updates stop sending requests once a list is parsed.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            aMapLocation = location;// aMapLocation：定位信息
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (nears == null) {
                getNearbyUsers();
            }
        }
    }

    @Override
    public void run() {
        // A fix used from LocationManager does not set aMapLocation, so AMap is stopped here even
        // then.
        if (aMapLocation == null) {
            LyuckDebug.showLog("12秒内还没有定位成功，停止定位");
            stopLocation();//销毁掉定位
        }
    }

    /**
     * 初始化定位
     */
    public void initLocation() {
        // Only creates the dialog; it is dismissed after the nearby request completes.
        showProgressDialog("");

        //获取位置管理服务
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, only the cached GPS fix is read and no GPS updates are requested; if
        // none is cached, only AMap can trigger the request.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//如果GPS可用
            //从GPS获取最近的定位信息
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                //防止服务器多次请求
                if (nears == null) {
                    getNearbyUsers();
                }
            }
        } else {//GPS不可用时使用网络定位
            // Its callback only logs, so coordinates on this path come from the last known network
            // fix read just after registering.
            locationListener = new LocationListener() {
                // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                // Provider被enable时触发此函数，比如GPS被打开
                @Override
                public void onProviderEnabled(String provider) {
                }

                // Provider被disable时触发此函数，比如GPS被关闭
                @Override
                public void onProviderDisabled(String provider) {
                }

                //当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        Log.e("Map", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                    }
                }
            };
            // Network updates with a 1000 ms interval and no minimum distance; onDestroy removes
            // this listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if (nears == null) {
                    getNearbyUsers();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Set only on the network path of initLocation, so null means there is nothing to remove.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics: each resume starts the page timer and counts one event, paired with onPageEnd
        // in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("附近中找群成员"); //统计页面
        MobclickAgent.onEvent(this, "附近中找群成员");
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // Removes and destroys any earlier manager first so only one registration delivers fixes;
        // AMap network updates then come every 5000 ms with a 10 m distance to
        // onLocationChanged(AMapLocation).
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destory();
        }
        aMapLocManager = LocationManagerProxy.getInstance(this);
        //请求高德定位更新
        aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 5000, 10, this);
    }

}
