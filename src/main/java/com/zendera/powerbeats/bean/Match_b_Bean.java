/*
 * Row with an int index plus name, uid and time_take strings, all plain fields with getters and
 * setters.
 */
package com.zendera.powerbeats.bean;

public class Match_b_Bean {

	private int index;
	private String name;
	private String uid;
	private String time_take;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTime_take() {
		return time_take;
	}

	public void setTime_take(String time_take) {
		this.time_take = time_take;
	}
}
