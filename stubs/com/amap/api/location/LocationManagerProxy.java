// 替身 (stand-in): replaces com.amap.api.location.LocationManagerProxy of the old AMap location SDK (not served
// by any registry). Hands the requests on to the platform LocationManager (GPS and/or network provider, callbacks
// on the main looper) and reports every fix to the listener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private LocationManager mLocationManager;
	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * provider 为 LocationManager.GPS_PROVIDER 时只用 GPS；其它（如 LocationProviderProxy.AMapNetwork）
	 * 用手机上有的 GPS 与网络定位。
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		if (mLocationManager == null || listener == null) {
			return;
		}
		removeUpdates(listener);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		List<String> wanted = new ArrayList<String>();
		wanted.add(LocationManager.GPS_PROVIDER);
		if (!LocationManager.GPS_PROVIDER.equals(provider)) {
			wanted.add(LocationManager.NETWORK_PROVIDER);
		}
		List<String> all = mLocationManager.getAllProviders();
		for (String p : wanted) {
			if (all != null && all.contains(p)) {
				mLocationManager.requestLocationUpdates(p, minTime, minDistance, forward, Looper.getMainLooper());
			}
		}
		mListeners.put(listener, forward);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = mListeners.remove(listener);
		if (forward != null && mLocationManager != null) {
			mLocationManager.removeUpdates(forward);
		}
	}

	public void destory() {
		if (mLocationManager != null) {
			for (LocationListener forward : mListeners.values()) {
				mLocationManager.removeUpdates(forward);
			}
		}
		mListeners.clear();
		mLocationManager = null;
	}
}
