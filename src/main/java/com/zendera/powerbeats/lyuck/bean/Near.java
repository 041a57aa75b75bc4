/*
 * Immutable record of a nearby user, set entirely by the constructor; distance is a boxed Double,
 * so getDistance returns null if null was passed.
 */
package com.zendera.powerbeats.lyuck.bean;

public class Near {

	private String id;
	private String name;
	private Double distance;
	private double lat;
	private double lng;
	private long lastLogin;
	private String pic;

	public Near(String id, String name, Double distance, double lat, double lng, long lastLogin, String pic) {
		this.id = id;
		this.name = name;
		this.distance = distance;
		this.lat = lat;
		this.lng = lng;
		this.lastLogin = lastLogin;
		this.pic = pic;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Double getDistance() {
		return distance;
	}

	public String getPic() {
		return pic;
	}
}
