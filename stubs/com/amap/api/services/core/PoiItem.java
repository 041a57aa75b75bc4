// 替身 (stand-in): replaces com.amap.api.services.core.PoiItem of the AMap search SDK (not served by any
// registry): a point of interest (id, position, title, snippet). Parcelable because CreateGroupActivity reads it
// back from the "POI_ITEM" Intent extra.
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the SDK class, this has no getPoiId or getSnippet; id and snippet are only parcelled.
 */
public class PoiItem implements Parcelable {

	private final String id;
	private final LatLonPoint point;
	private final String title;
	private final String snippet;

	public PoiItem(String id, LatLonPoint point, String title, String snippet) {
		this.id = id;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(point != null ? 1 : 0);
		if (point != null) {
			dest.writeDouble(point.getLatitude());
			dest.writeDouble(point.getLongitude());
		}
		dest.writeString(title);
		dest.writeString(snippet);
	}

	public static final Parcelable.Creator<PoiItem> CREATOR = new Parcelable.Creator<PoiItem>() {
		@Override
		public PoiItem createFromParcel(Parcel in) {
			String id = in.readString();
			LatLonPoint point = in.readInt() == 1 ? new LatLonPoint(in.readDouble(), in.readDouble()) : null;
			return new PoiItem(id, point, in.readString(), in.readString());
		}

		@Override
		public PoiItem[] newArray(int size) {
			return new PoiItem[size];
		}
	};
}
