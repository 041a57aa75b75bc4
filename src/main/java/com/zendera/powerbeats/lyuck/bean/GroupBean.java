/*
 * Holds a group's name, count, joined flag and two picture paths, all fixed at construction.
 */
package com.zendera.powerbeats.lyuck.bean;

public class GroupBean {

	private String id;
	private String name;
	private int count;
	private boolean joined;
	private String pic_path;
	private String full_pic_path;

	/**
	 * The constructor leaves id null; it is set afterwards through setId.
	 */
	public GroupBean(String name, int count, boolean joined, String pic_path, String full_pic_path) {
		this.name = name;
		this.count = count;
		this.joined = joined;
		this.pic_path = pic_path;
		this.full_pic_path = full_pic_path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public String getFull_pic_path() {
		return full_pic_path;
	}
}
