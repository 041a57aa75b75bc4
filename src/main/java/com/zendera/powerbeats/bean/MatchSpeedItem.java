/*
 * Serializable record of one match entry holding the user's own figures (name, steps, distance,
 * calories, duration, timestamp) next to the opposing side's nickname, distance and time and a
 * match type. It only stores values: setters take anything, and no field is checked or derived
 * from another.
 */
package com.zendera.powerbeats.bean;

import java.io.Serializable;

/**
 * MD功能里面的一条数据
 *  
 */


public class MatchSpeedItem implements Serializable {
	/**
	 * Fixed so serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 6088642410030117061L;
	
	private String my_name;
	private String pk_nickname;// 对抗方昵称
	private int pk_kms;// 对抗方公里数
	/**
	 * Both match times are long, while timeall is an int.
	 */
	private long pk_time;//对抗方时间
	private long my_time;//自己方时间
	private int uid;
	private int timeall;// 时长
	private int steps;// 步数
	private int kms;// 公里数
	private long utctime;// 时间
	private int cal;// 卡路里数
	/**
	 * Kept as a plain int; no set of allowed values is enforced here.
	 */
	private int pk_type;// 对抗类型

	public MatchSpeedItem() {
	}

	public String getMy_name() {
		return my_name;
	}

	public void setMy_name(String my_name) {
		this.my_name = my_name;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getTimeall() {
		return timeall;
	}

	public void setTimeall(int timeall) {
		this.timeall = timeall;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public int getKms() {
		return kms;
	}

	public void setKms(int kms) {
		this.kms = kms;
	}

	public long getUtctime() {
		return utctime;
	}

	public void setUtctime(long utctime) {
		this.utctime = utctime;
	}

	public int getCal() {
		return cal;
	}

	public void setCal(int cal) {
		this.cal = cal;
	}

	public String getPk_nickname() {
		return pk_nickname;
	}

	public void setPk_nickname(String pk_nickname) {
		this.pk_nickname = pk_nickname;
	}

	public int getPk_kms() {
		return pk_kms;
	}

	public void setPk_kms(int pk_kms) {
		this.pk_kms = pk_kms;
	}

	public long getPk_time() {
		return pk_time;
	}

	public void setPk_time(long pk_time) {
		this.pk_time = pk_time;
	}

	public long getMy_time() {
		return my_time;
	}

	public void setMy_time(long my_time) {
		this.my_time = my_time;
	}
	
	public int getPk_type() {
		return pk_type;
	}

	public void setPk_type(int pk_type) {
		this.pk_type = pk_type;
	}
}
