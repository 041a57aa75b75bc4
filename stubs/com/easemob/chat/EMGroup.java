// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMGroup（内存中的群）。
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {

	static final int DEFAULT_MAX_USERS = 200;

	private final String groupId;
	private String groupName;
	private String description;
	private final String owner;
	private final int maxUsers;
	private final List<String> members = new ArrayList<String>();

	EMGroup(String groupId, String groupName, String description, String owner) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.description = description;
		this.owner = owner;
		this.maxUsers = DEFAULT_MAX_USERS;
		members.add(owner);
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	/** 成员列表的副本（群主也在其中） */
	public synchronized List<String> getMembers() {
		return new ArrayList<String>(members);
	}

	public synchronized int getAffiliationsCount() {
		return members.size();
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	void setInfo(String groupName, String description) {
		this.groupName = groupName;
		this.description = description;
	}

	synchronized boolean hasMember(String user) {
		return members.contains(user);
	}

	/** @return 是否新加入 */
	synchronized boolean addMember(String user) {
		if (members.contains(user)) {
			return false;
		}
		members.add(user);
		return true;
	}

	synchronized boolean removeMember(String user) {
		return members.remove(user);
	}
}
