/*
 * Radio item with an id, a title and an image URL, all strings exposed through plain getters and
 * setters.
 */
package com.zendera.powerbeats.bean;

public class RadioBean {

	private String radioId;
	private String radioTitle;
	private String radioImage_url;

	public String getRadioId() {
		return radioId;
	}

	public void setRadioId(String radioId) {
		this.radioId = radioId;
	}

	public String getRadioTitle() {
		return radioTitle;
	}

	public void setRadioTitle(String radioTitle) {
		this.radioTitle = radioTitle;
	}

	public String getRadioImage_url() {
		return radioImage_url;
	}

	public void setRadioImage_url(String radioImage_url) {
		this.radioImage_url = radioImage_url;
	}
}
