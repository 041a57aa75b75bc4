/*
 * Data holder for one group application message; every field but id has a getter and a setter, and
 * id is read-only here.
 */
package com.zendera.powerbeats.lyuck.bean;

// 群申请消息, 由 DbUtils 按声明的字段存取 (status: -1 待处理, 0 已拒绝, 1 已同意)
public class InviteMessage {

	private int id;
	private String uid;
	private String groupid;
	private String applyer;
	private String title;
	private String message;
	private String reason;
	/**
	 * An unset status is 0, the same value the comment above gives to a rejected application.
	 */
	private int status;

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * The accessors are named GroupId while the field is groupid, so code that maps by field name
	 * sees groupid.
	 */
	public String getGroupId() {
		return groupid;
	}

	public void setGroupId(String groupid) {
		this.groupid = groupid;
	}

	public String getApplyer() {
		return applyer;
	}

	public void setApplyer(String applyer) {
		this.applyer = applyer;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
