/*
 * Lets the user pick a place for a group and returns it to the caller. onCreate wires up the list
 * and starts locating. The location comes either from the freshest last-known fix or from the
 * first fix of a self-removing listener, and goes to showPlaces. showPlaces lists a coordinate
 * entry at once, then appends reverse-geocoded addresses later on the UI thread. A row tap or the
 * confirm button ends in returnPoiItem, which sets RESULT_OK with the item under "POI_ITEM" and
 * finishes.
 */
package com.zendera.powerbeats.lyuck.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.adapter.LocationListViewAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择群组地点：取当前位置(系统定位)，列出附近的地点，选中后以 "POI_ITEM" 返回
 */
public class GroupLocationActivity extends Activity {

	private ListView lv_location;
	private LocationListViewAdapter adapter;
	private LocationManager locationManager;
	/**
	 * Changed only on the UI thread; the geocoder thread fills its own list and merges it through
	 * runOnUiThread.
	 */
	private List<PoiItem> poiItems = new ArrayList<PoiItem>();

	// 只取一次位置
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Removing the listener first limits it to one fix, so the coordinate entry is added
			// only once.
			locationManager.removeUpdates(this);
			showPlaces(location);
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
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_location);
		lv_location = (ListView) findViewById(R.id.lv_location);
		adapter = new LocationListViewAdapter(this);
		lv_location.setAdapter(adapter);
		lv_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnPoiItem(adapter.getItem(position));
			}
		});
		startLocation();
	}

	/**
	 * 最近一次的位置，没有则请求一次定位
	 */
	private void startLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			// Only enabled providers are scanned, and the newest cached fix by timestamp wins,
			// e.g. a one-minute-old network fix beats an hour-old GPS one.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				showPlaces(last);
			} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} else {
				CommonM.setToast(this, "无法获取当前位置，请打开定位服务");
			}
		} catch (SecurityException e) {
			// Raised by the location calls when location permission is missing.
			CommonM.setToast(this, "没有定位权限");
		}
	}

	/**
	 * 当前位置(以坐标命名)加上地址解析得到的附近地点
	 */
	private void showPlaces(final Location location) {
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();
		// Locale.US keeps a dot as the decimal separator, so 31.2, 121.5 gets the title "当前位置
		// (31.20000, 121.50000)" with id "0".
		poiItems.add(new PoiItem("0", new LatLonPoint(lat, lng),
				String.format(Locale.US, "当前位置 (%.5f, %.5f)", lat, lng), ""));
		adapter.replacePoiItems(poiItems);
		if (!Geocoder.isPresent()) {
			return;
		}
		// getFromLocation blocks on a lookup, so it runs off the UI thread and asks for at most 5
		// addresses.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PoiItem> list = new ArrayList<PoiItem>();
				try {
					List<Address> addresses = new Geocoder(GroupLocationActivity.this)
							.getFromLocation(lat, lng, 5);
					for (int i = 0; addresses != null && i < addresses.size(); i++) {
						Address address = addresses.get(i);
						// The title is the first address line if there is one, else the feature
						// name; addresses with neither are skipped, which leaves gaps in the ids
						// taken from index plus one.
						String title = address.getMaxAddressLineIndex() >= 0
								? address.getAddressLine(0) : address.getFeatureName();
						if (title == null) {
							continue;
						}
						// An address without coordinates falls back to the current position.
						LatLonPoint point = address.hasLatitude() && address.hasLongitude()
								? new LatLonPoint(address.getLatitude(), address.getLongitude())
								: new LatLonPoint(lat, lng);
						list.add(new PoiItem(String.valueOf(i + 1), point, title, ""));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty list, e.g. after an IOException, changes nothing, and results
						// that arrive after the activity began finishing are dropped.
						if (!list.isEmpty() && !isFinishing()) {
							poiItems.addAll(list);
							adapter.replacePoiItems(poiItems);
						}
					}
				});
			}
		}).start();
	}

	private void returnPoiItem(PoiItem item) {
		setResult(RESULT_OK, new Intent().putExtra("POI_ITEM", item));
		finish();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.group_location_back:
				finish();
				break;
			case R.id.group_location_confirm:
				// Confirm with no entries yet only shows a toast.
				if (adapter.getCount() == 0) {
					CommonM.setToast(this, "还没有获取到位置");
				} else {
					returnPoiItem(adapter.getCurrentPoiItem());
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters in case no fix arrived before the activity closed.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("群组地点");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("群组地点");
	}
}
