/*
 * Finds chat groups in two ways: groups near the device, fetched from a server by position, and
 * public groups whose names contain a typed keyword. On creation it asks AMap for network location
 * updates, schedules itself as a Runnable to run after 12 seconds, and also reads the system's
 * last known location. The first fix from any of these sets latitude and longitude and, guarded by
 * requestSent, sends one nearby-group POST whose reply fills the expandable list. A keyword search
 * fetches all public groups on a worker thread, filters them on the UI thread, and swaps the
 * expandable list for a flat list. Both lists open GroupInfoActivity with a "group_id" extra.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.easemob.chat.EMGroupInfo;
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
import com.zendera.powerbeats.lyuck.adapter.SearchElvAdapter;
import com.zendera.powerbeats.lyuck.adapter.SearchSelectAllAdapter;
import com.zendera.powerbeats.lyuck.test.SearchChild;
import com.zendera.powerbeats.lyuck.test.SearchGroup;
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

public class GroupSearchActivity extends Activity implements OnClickListener,
		OnChildClickListener, OnItemClickListener,
		AMapLocationListener, Runnable{
	private ImageView iv_search, iv_clear;
	private TextView tv_search;
	private EditText et_search;
	private Button btn_back;
	private Button btn_search_cancle;
	private ExpandableListView elv_search_groups;
	private ListView lv_key_search_groups;

	/**
	 * Keyword matches, created on the first search and then cleared in place before each later
	 * search.
	 */
	private List<EMGroupInfo> groupsLists = null;
	private boolean isOpenSearchBox = false;
	List<EMGroupInfo> groupsList = null;
	/**
	 * Rebuilt on each nearby request; it ends up with zero entries, or one "nearby" SearchGroup
	 * when the server reports rows.
	 */
	public List<SearchGroup> groups = null;
	/**
	 * Stay 0 until a fix arrives from AMap or from the system's last known location, and are sent
	 * as-is in the nearby request.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private SearchSelectAllAdapter adapters;
	private SearchElvAdapter elvAdapter;
	
	private LoadingDialog progDialog;
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Set only by the AMap callback, so run() can tell whether AMap delivered a fix within 12
	 * seconds.
	 */
	private AMapLocation aMapLocation;// 用于判断定位是否超时
	private Handler handler = new Handler();
	/**
	 * Set before getNearbyGroups is called, so whichever location source answers first sends the
	 * single request for this activity instance.
	 */
	private boolean requestSent = false;
	private LocationListener locationListener;// GPS 不可用时的网络定位监听, 退出时注销
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_search);
		
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// 参数依次为定位provider、最短时间间隔2000毫秒、距离间隔10米、定位监听者
		aMapLocManager.requestLocationUpdates(
				LocationProviderProxy.AMapNetwork, 2000, 10, this);
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		
		// Runs after AMap is registered, so both sources race for the first fix; the loading
		// dialog is shown here.
		initLocation();

		// Replaces the process-wide default handler for all threads, not only this screen's. On a
		// crash it builds a mail body from the SDK level, device model and stack trace and opens a
		// mail composer with it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				// The trailing newlines keep the version, model and trace on separate lines of the
				// body.
				String version = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String content = result.toString();
				Log.d("----[ERROR]----", "----" + result.toString());

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

				sendIntent.setData(Uri.parse("mailto:bugreport@mail.example"));

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is "
						+ version + "Model is " + model + content);
				// The finally block still hands the crash to the saved handler if startActivity
				// throws, for example when no mail app can take ACTION_SENDTO.
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});

		addWidget();
	}

	/**
	 * Looks up the views and registers this activity as the listener for the search trigger, the
	 * search button, the back button and both lists.
	 */
	private void addWidget() {
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		tv_search = (TextView) findViewById(R.id.tv_search);
		iv_search.setOnClickListener(this);
		tv_search.setOnClickListener(this);

		et_search = (EditText) findViewById(R.id.et_search);
		btn_search_cancle = (Button) findViewById(R.id.btn_search_cancle);
		btn_search_cancle.setOnClickListener(this);

		btn_back = (Button) findViewById(R.id.fra_group_searce_btn);
		btn_back.setOnClickListener(this);

		elv_search_groups = (ExpandableListView) findViewById(R.id.elv_search_groups);
		elv_search_groups.setDividerHeight(0);
		elv_search_groups.setOnChildClickListener(this);

		lv_key_search_groups = (ListView) findViewById(R.id.lv_key_search_groups);
		lv_key_search_groups.setDividerHeight(0);
		lv_key_search_groups.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search:
		case R.id.iv_search:
		case R.id.tv_search:
			// Opens the search box only once; later taps on the trigger do nothing. The animation
			// grows the box from zero to full width over one second, with height unchanged.
			if (!isOpenSearchBox) {
				isOpenSearchBox = !isOpenSearchBox;
				ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f);
				sa.setDuration(1000);
				tv_search.setVisibility(View.GONE);
				et_search.setVisibility(View.VISIBLE);
				et_search.startAnimation(sa);
				et_search.setFocusable(true);
				btn_search_cancle.setVisibility(View.VISIBLE);
				iv_clear.setVisibility(View.VISIBLE);
			}
			break;
		// Empties the box and shows the nearby list again; the keyword list is hidden but keeps
		// its adapter.
		case R.id.iv_clear:
			et_search.setText("");
			elv_search_groups.setVisibility(View.VISIBLE);
			lv_key_search_groups.setVisibility(View.GONE);
			break;
		// Despite its id, this button runs the keyword search.
		case R.id.btn_search_cancle:
			String keyword = et_search.getText().toString().trim();
			// A keyword that is empty after trimming shows a toast and sends no request.
			if (keyword == null || (keyword != null && keyword.equals(""))) {
				Toast.makeText(this,
						getString(R.string.qingshuruqunming),
						Toast.LENGTH_SHORT).show();
				return;
			}

			new Thread(new Runnable() {// 取群列表是网络请求, 在子线程里做, 结果交回界面线程
				@Override
				public void run() {
					List<EMGroupInfo> found = null;
					// On EaseMobException, found stays null and is handled below as no results.
					try {
						found = EMGroupManager.getInstance()
								.getAllPublicGroupsFromServer();
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					// A final copy so the inner Runnable can read it; it hides the field of the
					// same name.
					final List<EMGroupInfo> groupsList = found;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// groupsLists is only changed here, on the UI thread, so the worker
							// thread never touches it.
							if (null == groupsLists) {
								groupsLists = new ArrayList<EMGroupInfo>();
							} else {
								groupsLists.clear();
							}

							if (groupsList != null) {
								for (EMGroupInfo em : groupsList) {
									// A case-sensitive substring test: the keyword "run" matches
									// "Morning run" but not "Run club".
									if (em.getGroupName().contains(keyword)) {
										groupsLists.add(em);
									}
								}
							}

							// With no matches a toast is shown and neither list's visibility
							// changes.
							if (groupsLists.size() == 0) {
								Toast.makeText(GroupSearchActivity.this,
										getString(R.string.qinmeiyoushuju),
										Toast.LENGTH_SHORT).show();
								if (null != adapters) {
									adapters.notifyDataSetChanged();
								}
							} else {
								elv_search_groups.setVisibility(View.GONE);
								lv_key_search_groups.setVisibility(View.VISIBLE);
								adapters = new SearchSelectAllAdapter(GroupSearchActivity.this,
										groupsLists);
								lv_key_search_groups.setAdapter(adapters);
								// Replaces the item listener set in addWidget with one that opens
								// the tapped group.
								lv_key_search_groups
										.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
												EMGroupInfo item = (EMGroupInfo) adapters
														.getItem(position);
												// 查看群组详情
												Intent intent = new Intent(
														GroupSearchActivity.this,
														GroupInfoActivity.class);
												intent.putExtra("group_id", item.getGroupId());
												startActivity(intent);
											}
										});
							}
						}
					});
				}
			}).start();
			break;
		case R.id.fra_group_searce_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Stops AMap updates first, so no later fix reaches this request. It reads uid and token from
	 * the "i_user" preferences (empty strings if absent) and POSTs them as JSON with the current
	 * coordinates.
	 */
	public void getNearbyGroups() {

		stopLocation();

		groups = new ArrayList<SearchGroup>();
		SharedPreferences sp = getSharedPreferences("i_user", MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			LyuckDebug
					.showLog("https://server.example/group/get_nearby_group");

			// If building the JSON or the entity throws, the exception is only printed and the
			// POST below is still sent without this body.
			params.setBodyEntity(new StringEntity(jsonObject.toString(),
					"UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST,
				CommonURL.get_nearby_group, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/"
									+ total);
						} else {
							LyuckDebug.showLog("reply: " + current + "/"
									+ total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The loading dialog is dismissed on both success and failure.
						dissmissProgressDialog();
						JSONObject result = null;
						// ret starts at 0, so a reply that isn't JSON, or has no "ret", takes the
						// failure branch.
						int ret = 0;
						try {
							result = new JSONObject(responseInfo.result);
							ret = result.getInt("ret");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (ret == 1) {
							LyuckDebug
									.showLog(getString(R.string.group_search_please_ok));
							SearchGroup sg = new SearchGroup(getResources().getString(
									R.string.group_search_fujin), null);
							try {
								JSONObject data = result.getJSONObject("data");
								// With total_rows at 0, groups stays empty but an adapter is still
								// set below, so the list shows no entries.
								int total_rows = data.getInt("total_rows");
								if (total_rows > 0) {
									LyuckDebug.showLog("附近的组有" + total_rows);
									JSONArray rows = data.getJSONArray("rows");
									for (int i = 0; i < rows.length(); i++) {
										JSONObject obj = rows.optJSONObject(i);
										LyuckDebug.showLog(obj.toString());
										JSONObject value = obj
												.getJSONObject("value");

										String strpic;
										// Null image, name and description become empty strings.
										// groupid and distance use getString and getDouble, which
										// throw if those keys are missing. Example: with three
										// rows where the second lacks "distance", the first child
										// is added, then the JSONException jumps to the catch
										// below and no adapter is set.
										if(value.isNull("full_pic_path")) strpic = ""; else strpic = value.getString("full_pic_path");
										String strgroupname;
										if(value.isNull("groupname")) strgroupname = ""; else strgroupname = value.getString("groupname");
										String desc;
										if(value.isNull("groupdesc")) desc = ""; else desc = value.getString("groupdesc");
										
										Log.e("", "---pic="+strpic);
										sg.getChilds().add(new SearchChild(
												value.getString("groupid"),
												strgroupname,
												desc,
												value.getDouble("distance"),
												strpic
												
												));
									}

									groups.add(sg);

								} else {
									LyuckDebug.showLog("没有附近的用户");
								}

								elvAdapter = new SearchElvAdapter(GroupSearchActivity.this, groups);
								elv_search_groups.setAdapter(elvAdapter);
								// Expands every group so the children show without a tap.
								for(int i = 0; i < elvAdapter.getGroupCount(); i++)
								{
									elv_search_groups.expandGroup(i);  
								}
								elv_search_groups.setGroupIndicator(null);
								elv_search_groups
										.setOnGroupClickListener(new OnGroupClickListener() {
											@Override
											public boolean onGroupClick(
													ExpandableListView parent,
													View v, int groupPosition,
													long id) {
												// Returning true consumes group clicks, so the
												// expanded header can't be collapsed.
												return true;
											}
										});
								elv_search_groups
										.setOnChildClickListener(new OnChildClickListener() {
											@Override
											public boolean onChildClick(
													ExpandableListView parent,
													View v, int groupPosition,
													int childPosition, long id) {
												SearchChild item = elvAdapter
														.getChild(
																groupPosition,
																childPosition);
												// 查看群组详情
												Intent intent = new Intent(
														GroupSearchActivity.this,
														GroupInfoActivity.class);
												intent.putExtra("group_id",
														item.getId());
												startActivity(intent);

												// Returning false leaves the click unconsumed after
												// the detail screen has been started.
												return false;
											}
										});

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							LyuckDebug.showLog("请求失败！");
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dissmissProgressDialog();

						LyuckDebug.showLog(error.getExceptionCode() + ":"
								+ msg);
						// On HTTP failure it asks GetToken for a fresh token; the shown code
						// doesn't resend this request.
						GetToken.getToken(getApplicationContext());
					}

				});

	}
	
	/**
	 * Creates the dialog lazily, never while the activity is finishing, and shows it only if it
	 * isn't already showing.
	 */
	private void showProgressDialog(String message) {
		if (progDialog == null && !this.isFinishing()) {
			progDialog = new LoadingDialog(this);
		}
		if (progDialog != null && !progDialog.isShowing()) {
			progDialog.show();
		}
	}

	private void dissmissProgressDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops AMap updates whenever the screen pauses; onResume doesn't start them again.
		stopLocation();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("搜寻群组");

	}

	/**
	 * removeUpdates must come before destory. Setting the field to null makes later calls from
	 * getNearbyGroups, onPause or run() do nothing.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	/**
	 * The system-location callbacks inherited through AMapLocationListener; this activity only
	 * acts on AMap fixes.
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
	 * Every AMap fix records itself for the timeout check and updates the coordinates, but only
	 * the first fix overall sends the request.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;// 判断超时机制
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			if (!requestSent) {
				requestSent = true;
				getNearbyGroups();
			}

		}
	}

	/**
	 * Runs once, 12 seconds after onCreate. A fix from initLocation doesn't set aMapLocation, so
	 * this toast can appear even after a request has already been sent from there.
	 */
	@Override
	public void run() {
		if (aMapLocation == null) {
			LyuckDebug.showLog("12秒内还没有定位成功，停止定位");
			Toast.makeText(this, R.string.group_search_fail, Toast.LENGTH_SHORT).show();

			stopLocation();// 销毁掉定位
			dissmissProgressDialog();
		}
	}
	
	/**
	 * When GPS is enabled, only the last known GPS location is read and no listener is registered.
	 * Otherwise a network listener is registered (every 1000 ms, no minimum distance) and the last
	 * known network location is read. In either case, no cached fix means the request waits for
	 * AMap.
	 */
	public void initLocation() {
		showProgressDialog("");
		String locationProvider = null;

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否可用
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gps) {
			// 如果是GPS
			locationProvider = LocationManager.GPS_PROVIDER;
			Location location = locationManager.getLastKnownLocation(locationProvider);
			if (location != null) {

				latitude = location.getLatitude();
				longitude = location.getLongitude();

				if (!requestSent) {
					requestSent = true;
					getNearbyGroups();
				}
			}
		} else {
			// This listener only logs fixes and never sets the coordinates; it is kept in a field
			// so onDestroy can unregister it.
			locationListener = new LocationListener() {

				// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}

				// Provider被enable时触发此函数，比如GPS被打开
				public void onProviderEnabled(String provider) {
				}

				// Provider被disable时触发此函数，比如GPS被关闭
				public void onProviderDisabled(String provider) {
				}

				// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
				public void onLocationChanged(Location location) {
					if (location != null) {

						Log.e("Map", "Location changed : Lat: " + location.getLatitude() + " Lng: "
								+ location.getLongitude());
					}
				}
			};
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			// 获得Location对象
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null) {

				 latitude = location.getLatitude();
				 longitude = location.getLongitude();
				 
				if (!requestSent) {
					requestSent = true;
					getNearbyGroups();
				}
			}

		}

	}

	@Override
	protected void onDestroy() {
		// Only the network-fallback branch of initLocation registers a system listener, so in the
		// GPS case there is nothing to remove.
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name passed here pairs with onPageEnd in onPause for analytics.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("搜寻群组");
		MobclickAgent.onEvent(this,"搜寻群组"); 
	}

}
