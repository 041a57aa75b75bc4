package com.zendera.powerbeats.bean;

// 轨迹点 (经度, 纬度), 由 Gson 存进运动记录
public class LngLat {

	private double lng;
	private double lat;

	public LngLat(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
