/*
 * Holds a match's two sides, a and b, each with a nickname, a total time and a time in seconds,
 * plus an index. Instances sort by index ascending through compareTo, and each side's seconds can
 * be rendered as hours:minutes:seconds or as minutes and seconds.
 */
package com.zendera.powerbeats.bean;

import java.io.Serializable;

public class MatchSpeedData implements Comparable<MatchSpeedData>,Serializable{
	private static final long serialVersionUID = 7567366332446873840L;
	/**
	 * Sole sort key used by compareTo.
	 */
	private int index;
	private String a_nickname;// 玩家名字
	private int a_sum_time;// 玩家总时间
	private int a_time;// 时间(秒)
	
	private String b_nickname;// 玩家名字
	private int b_sum_time;// 玩家总时间
	private int b_time;// 时间(秒)
	
	public String getA_nickname() {
		return a_nickname;
	}

	public void setA_nickname(String a_nickname) {
		this.a_nickname = a_nickname;
	}
	
	public int getA_sum_time() {
		return a_sum_time;
	}
	
	public void setA_sum_time(int a_sum_time) {
		this.a_sum_time = a_sum_time;
	}

	public int getB_sum_time() {
		return b_sum_time;
	}

	public void setB_sum_time(int b_sum_time) {
		this.b_sum_time = b_sum_time;
	}

	public String getB_nickname() {
		return b_nickname;
	}

	public void setB_nickname(String b_nickname) {
		this.b_nickname = b_nickname;
	}

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public int getA_time() {
		return a_time;
	}
	// 时:分:秒
	public String getA_timeStrX() {
		// Splits seconds into hours, minutes and leftover seconds, e.g. 3725 gives 1, 2 and 5,
		// shown as "01:02:05".
		int a_t_hour = a_time / 3600;
		int a_t_minute = ((a_time - a_t_hour * 60 * 60) / 60);
		int a_t_second = (a_time - a_t_hour * 60 * 60 - a_t_minute * 60);
		String a_total_time_str = String.format("%02d:%02d:%02d", a_t_hour, a_t_minute, a_t_second);
		return a_total_time_str;
	}
	// 分' 秒''
	public String getA_timeStr() {
		// Minutes are not capped at 59: 3725 seconds gives 62 and 5, shown as "62' 05''".
		int t_minute = a_time / 60;
		int t_second = (a_time - t_minute * 60 );
		String a_total_time_str = String.format("%02d' %02d''", t_minute,t_second);
		return a_total_time_str;
	}
	
	public void setA_time(int a_time) {
		this.a_time = a_time;
	}

	public int getB_time() {
		return b_time;
	}
	
	/**
	 * Same hours, minutes and seconds split as getA_timeStrX, applied to b_time.
	 */
	public String getB_timeStrX() {
		int t_hour = b_time / 3600;
		int t_minute = ( (b_time - t_hour * 60 * 60) / 60);
		int t_second = (b_time - t_hour * 60 * 60 - t_minute * 60);
		String total_time_str = String.format("%02d:%02d:%02d", t_hour, t_minute, t_second);
		return total_time_str;
	}
	
	/**
	 * Same minutes and seconds split as getA_timeStr, applied to b_time.
	 */
	public String getB_timeStr() {
		int t_minute = b_time / 60;
		int t_second = (b_time - t_minute * 60);
		String b_total_time_str = String.format("%02d' %02d''", t_minute,t_second);
		return b_total_time_str;
	}
	public void setB_time(int b_time) {
		this.b_time = b_time;
	}

	public String getxxx(){
		return "abc";
	}
	@Override
	public int compareTo(MatchSpeedData another) {
		// Integer.compare cannot overflow the way subtracting two indexes could; equal indexes
		// compare as 0.
		return Integer.compare(this.getIndex(), another.getIndex());//排序字段	 
	}
}
