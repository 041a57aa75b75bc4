/*
 * Plain holder for an audio item's id, title, play URL, duration, file size and order. Every field
 * is a String, so callers must parse duration, size or order before doing arithmetic or sorting
 * numerically; nothing is validated here.
 */
package com.zendera.powerbeats.bean;

public class SpecialBean {
	
	private String id;
	private String title;

	private String play_mp3_url;
	private String duration;

	private String file_size;
	private String data_order;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlay_mp3_url() {
		return play_mp3_url;
	}

	public void setPlay_mp3_url(String play_mp3_url) {
		this.play_mp3_url = play_mp3_url;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public String getData_order() {
		return data_order;
	}

	public void setData_order(String data_order) {
		this.data_order = data_order;
	}

}
