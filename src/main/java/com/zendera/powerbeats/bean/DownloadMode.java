/*
 * Pairs a long code with a file name through plain getters and setters.
 */
package com.zendera.powerbeats.bean;

public class DownloadMode {

	private long code;
	private String flie_name;

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getFlie_name() {
		return flie_name;
	}

	public void setFlie_name(String flie_name) {
		this.flie_name = flie_name;
	}
}
