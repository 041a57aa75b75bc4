// 替身 (stand-in): replaces com.amap.api.location.LocationProviderProxy of the old AMap location SDK (not served
// by any registry): only the provider name for AMap's network (mixed) positioning.
package com.amap.api.location;

public class LocationProviderProxy {
	// NearActivity passes this same name ("lbs") literally
	public static final String AMapNetwork = "lbs";
}
