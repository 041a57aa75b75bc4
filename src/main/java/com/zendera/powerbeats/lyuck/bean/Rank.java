/*
 * Immutable ranking row, set entirely by the constructor; distance and calorie are boxed Doubles,
 * so their getters return whatever was passed, null included.
 */
package com.zendera.powerbeats.lyuck.bean;

public class Rank {

	private String uid;
	private int level;
	private String nickname;
	private Double distance;
	private Double calorie;
	private String pic;
	private String url;

	public Rank(String uid, int level, String nickname, Double distance, Double calorie, String pic, String url) {
		this.uid = uid;
		this.level = level;
		this.nickname = nickname;
		this.distance = distance;
		this.calorie = calorie;
		this.pic = pic;
		this.url = url;
	}

	public int getLevel() {
		return level;
	}

	public String getNickname() {
		return nickname;
	}

	public Double getDistance() {
		return distance;
	}

	public Double getCalorie() {
		return calorie;
	}

	public String getUrl() {
		return url;
	}
}
