// 替身 (stand-in): replaces com.amap.api.location.AMapLocationListener of the old AMap location SDK (not served
// by any registry): the platform LocationListener plus a callback with an AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
