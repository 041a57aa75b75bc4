/*
 * Holds one string, secondTitle, exposed only through a getter.
 */
package com.zendera.powerbeats.bean;

public class RadioSecondBean {

	private String secondTitle;

	public String getSecondTitle() {
		return secondTitle;
	}
}
