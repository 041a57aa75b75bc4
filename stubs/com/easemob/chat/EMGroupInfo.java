// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMGroupInfo（公开群列表中的一项）。
package com.easemob.chat;

public class EMGroupInfo {

	private final String groupId;
	private final String groupName;

	EMGroupInfo(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
