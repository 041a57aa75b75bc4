/*
 * Match entry holding an int type, its text, a name and a number text, each with a getter and
 * setter.
 */
package com.zendera.powerbeats.bean;

public class MatchBean {

	private int type;
	private String type_text;
	private String name;
	private String number_text;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getType_text() {
		return type_text;
	}

	public void setType_text(String type_text) {
		this.type_text = type_text;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber_text() {
		return number_text;
	}

	public void setNumber_text(String number_text) {
		this.number_text = number_text;
	}
}
