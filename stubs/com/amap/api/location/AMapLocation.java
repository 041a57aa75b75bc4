// 替身 (stand-in): replaces com.amap.api.location.AMapLocation of the old AMap location SDK (not served by any
// registry). A position fix; latitude/longitude come from android.location.Location.
package com.amap.api.location;

import android.location.Location;

/**
 * Lacks the SDK class's address getters, such as getCity.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
