/*
 * Group member record: uid, group id and manager flag are fixed at construction, while name and
 * picture can be replaced through their setters.
 */
package com.zendera.powerbeats.lyuck.test;

public class Member {

	private String uid;
	private String name;
	private String pic;
	private String groupid;
	private boolean manager;

	public Member(String uid, String name, String pic, String groupid, boolean manager) {
		this.uid = uid;
		this.name = name;
		this.pic = pic;
		this.groupid = groupid;
		this.manager = manager;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getGroupid() {
		return groupid;
	}

	public boolean isManager() {
		return manager;
	}
}
