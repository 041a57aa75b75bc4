/*
 * Flat record of statistics fields, all kept as strings except the int id, so any number
 * formatting or parsing happens in the code that fills or reads it. The fields cover distance,
 * time, calories, minutes, speed, start date, state, time, movement type and subtype, a track
 * string, and run and walking distances.
 */
package com.zendera.powerbeats.bean;

public class StatisticalBean {

	private int statisticalId;
	private String statisticalAllKM;
	private String statisticalAllTime;
	private String statisticalCal;
	private String statisticalMinutes;
	private String statisticalSpeed;
	private String statisticalStartDate;
	private String statisticalState;
	private String statisticalTime;
	private String statisticalmovementlatlng;
	private String statisticalmovementtype;
	private String statisticalmovementtypesub;
	private String statisticalrundistance;
	private String statisticalwalkingdistance;

	/**
	 * The id has a setter only; nothing in this class reads it back.
	 */
	public void setStatisticalId(int statisticalId) {
		this.statisticalId = statisticalId;
	}

	public String getStatisticalAllKM() {
		return statisticalAllKM;
	}

	public void setStatisticalAllKM(String statisticalAllKM) {
		this.statisticalAllKM = statisticalAllKM;
	}

	public String getStatisticalAllTime() {
		return statisticalAllTime;
	}

	public void setStatisticalAllTime(String statisticalAllTime) {
		this.statisticalAllTime = statisticalAllTime;
	}

	public String getStatisticalCal() {
		return statisticalCal;
	}

	public void setStatisticalCal(String statisticalCal) {
		this.statisticalCal = statisticalCal;
	}

	/**
	 * Minutes, like run and walking distance below, can be written but has no getter.
	 */
	public void setStatisticalMinutes(String statisticalMinutes) {
		this.statisticalMinutes = statisticalMinutes;
	}

	public String getStatisticalSpeed() {
		return statisticalSpeed;
	}

	public void setStatisticalSpeed(String statisticalSpeed) {
		this.statisticalSpeed = statisticalSpeed;
	}

	public String getStatisticalStartDate() {
		return statisticalStartDate;
	}

	public void setStatisticalStartDate(String statisticalStartDate) {
		this.statisticalStartDate = statisticalStartDate;
	}

	public String getStatisticalState() {
		return statisticalState;
	}

	public void setStatisticalState(String statisticalState) {
		this.statisticalState = statisticalState;
	}

	public String getStatisticalTime() {
		return statisticalTime;
	}

	public void setStatisticalTime(String statisticalTime) {
		this.statisticalTime = statisticalTime;
	}

	/**
	 * Returned exactly as stored; this class does not parse the string into points.
	 */
	public String getStatisticalmovementlatlng() {
		return statisticalmovementlatlng;
	}

	public void setStatisticalmovementlatlng(String statisticalmovementlatlng) {
		this.statisticalmovementlatlng = statisticalmovementlatlng;
	}

	public String getStatisticalmovementtype() {
		return statisticalmovementtype;
	}

	public void setStatisticalmovementtype(String statisticalmovementtype) {
		this.statisticalmovementtype = statisticalmovementtype;
	}

	public String getStatisticalmovementtypesub() {
		return statisticalmovementtypesub;
	}

	public void setStatisticalmovementtypesub(String statisticalmovementtypesub) {
		this.statisticalmovementtypesub = statisticalmovementtypesub;
	}

	public void setStatisticalrundistance(String statisticalrundistance) {
		this.statisticalrundistance = statisticalrundistance;
	}

	public void setStatisticalwalkingdistance(String statisticalwalkingdistance) {
		this.statisticalwalkingdistance = statisticalwalkingdistance;
	}
}
