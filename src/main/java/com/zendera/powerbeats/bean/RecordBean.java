/*
 * Plain holder for three string values of a record: a creation time, an image and a record text,
 * all stored exactly as given. Unlike the match beans it does not implement Serializable.
 */
package com.zendera.powerbeats.bean;

/**
 * 跑步记录对象
 */

public class RecordBean {
	
	private String record_createtime;
	private String record_createimage;
	private String record_createrecord;

	public String getRecord_createimage() {
		return record_createimage;
	}

	public void setRecord_createimage(String record_createimage) {
		this.record_createimage = record_createimage;
	}

	public String getRecord_createtime() {
		return record_createtime;
	}

	public void setRecord_createtime(String record_createtime) {
		this.record_createtime = record_createtime;
	}

	public String getRecord_createrecord() {
		return record_createrecord;
	}

	public void setRecord_createrecord(String record_createrecord) {
		this.record_createrecord = record_createrecord;
	}

	
}
