// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMGroupManager。
// “服务器”上的群只存在于本进程内存中；发给某个用户的群事件先暂存，
// 等该用户是当前登录用户、应用已 setAppInited() 且注册了监听器时再交给 GroupChangeListener。
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class EMGroupManager {

	private interface GroupEvent {
		void deliver(GroupChangeListener listener);
	}

	private static final EMGroupManager instance = new EMGroupManager();

	private final AtomicLong nextGroupId = new AtomicLong(System.currentTimeMillis() * 100);
	private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();// 服务器端全部群
	private final Map<String, EMGroup> localGroups = new HashMap<String, EMGroup>();// 当前用户的本地群
	private final Map<String, List<GroupEvent>> pendingEvents = new HashMap<String, List<GroupEvent>>();
	private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
		deliverPendingEvents();
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	void clearGroupChangeListeners() {
		listeners.clear();
	}

	public EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean needApprovalRequired)
			throws EaseMobException {
		String owner = requireUser();
		EMGroup group = new EMGroup(String.valueOf(nextGroupId.incrementAndGet()), groupName, desc, owner);
		addMembers(group, members);
		synchronized (this) {
			groups.put(group.getGroupId(), group);
			localGroups.put(group.getGroupId(), group);
		}
		return group;
	}

	/** 当前用户加入的所有群 */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		String user = requireUser();
		List<EMGroup> list = new ArrayList<EMGroup>();
		synchronized (this) {
			for (EMGroup g : groups.values()) {
				if (g.hasMember(user)) {
					list.add(g);
				}
			}
		}
		return list;
	}

	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		return requireGroup(groupId);
	}

	public List<EMGroupInfo> getAllPublicGroupsFromServer() throws EaseMobException {
		requireUser();
		List<EMGroupInfo> list = new ArrayList<EMGroupInfo>();
		synchronized (this) {
			for (EMGroup g : groups.values()) {
				list.add(new EMGroupInfo(g.getGroupId(), g.getGroupName()));
			}
		}
		return list;
	}

	public synchronized void createOrUpdateLocalGroup(EMGroup group) {
		if (group != null) {
			localGroups.put(group.getGroupId(), group);
		}
	}

	/** 本地缓存中的群，没有则为 null */
	public synchronized EMGroup getGroup(String groupId) {
		// Local groups live only in memory and are emptied when a different user logs in, whereas
		// the SDK keeps them in its local database across restarts.
		return localGroups.get(groupId);
	}

	/** 群主解散群 */
	public void exitAndDeleteGroup(String groupId) throws EaseMobException {
		destroyGroup(requireOwnGroup(groupId));
	}

	/** 应用的服务器改群名、简介 (group/update_group, 相当于环信的服务器端接口) */
	synchronized void updateGroupInfo(String groupId, String groupName, String description) {
		EMGroup group = groups.get(groupId);
		if (group != null) {
			group.setInfo(groupName, description);
		}
	}

	/** 应用的服务器解散群 (group/delete_group) */
	void deleteGroupByServer(String groupId) {
		EMGroup group = findGroup(groupId);
		if (group != null) {
			destroyGroup(group);
		}
	}

	private void destroyGroup(final EMGroup group) {
		String groupId = group.getGroupId();
		synchronized (this) {
			groups.remove(groupId);
			localGroups.remove(groupId);
		}
		for (String member : group.getMembers()) {
			if (!member.equals(group.getOwner())) {
				post(member, new GroupEvent() {
					public void deliver(GroupChangeListener l) {
						l.onGroupDestroy(group.getGroupId(), group.getGroupName());
					}
				});
			}
		}
	}

	/** 成员退群（群主只能解散） */
	public void exitFromGroup(String groupId) throws EaseMobException {
		String user = requireUser();
		EMGroup group = requireGroup(groupId);
		if (user.equals(group.getOwner())) {
			throw new EaseMobException("owner cannot exit group " + groupId + ", delete it instead");
		}
		if (!group.removeMember(user)) {
			throw new EaseMobException(user + " is not a member of group " + groupId);
		}
		synchronized (this) {
			localGroups.remove(groupId);
		}
	}

	/** 群主直接加人 */
	public void addUsersToGroup(String groupId, String[] newMembers) throws EaseMobException {
		addMembers(requireOwnGroup(groupId), newMembers);
	}

	/** 群成员邀请：被邀请人自动接受（SDK 默认自动接受群邀请） */
	public void inviteUser(String groupId, String[] beInvitedUsernames, final String reason) throws EaseMobException {
		final String inviter = requireUser();
		final EMGroup group = requireGroup(groupId);
		if (!group.hasMember(inviter)) {
			throw new EaseMobException(inviter + " is not a member of group " + groupId);
		}
		addMembers(group, beInvitedUsernames);
		for (final String invitee : beInvitedUsernames) {
			post(invitee, new GroupEvent() {
				public void deliver(GroupChangeListener l) {
					l.onInvitationReceived(group.getGroupId(), group.getGroupName(), inviter, reason);
				}
			});
			post(inviter, new GroupEvent() {
				public void deliver(GroupChangeListener l) {
					l.onInvitationAccpted(group.getGroupId(), invitee, null);
				}
			});
		}
	}

	/** 群主踢人 */
	public void removeUserFromGroup(String groupId, String username) throws EaseMobException {
		final EMGroup group = requireOwnGroup(groupId);
		if (username.equals(group.getOwner())) {
			throw new EaseMobException("cannot remove the owner of group " + groupId);
		}
		if (!group.removeMember(username)) {
			throw new EaseMobException(username + " is not a member of group " + groupId);
		}
		post(username, new GroupEvent() {
			public void deliver(GroupChangeListener l) {
				l.onUserRemoved(group.getGroupId(), group.getGroupName());
			}
		});
	}

	/** 申请加入群：通知群主 */
	public void applyJoinToGroup(String groupId, final String reason) throws EaseMobException {
		final String applyer = requireUser();
		final EMGroup group = requireGroup(groupId);
		if (group.hasMember(applyer)) {
			return;
		}
		post(group.getOwner(), new GroupEvent() {
			public void deliver(GroupChangeListener l) {
				l.onApplicationReceived(group.getGroupId(), group.getGroupName(), applyer, reason);
			}
		});
	}

	/** 群主同意申请：加入该用户并通知他 */
	public void acceptApplication(String username, String groupId) throws EaseMobException {
		final EMGroup group = requireOwnGroup(groupId);
		addMembers(group, new String[] { username });
		post(username, new GroupEvent() {
			public void deliver(GroupChangeListener l) {
				l.onApplicationAccept(group.getGroupId(), group.getGroupName(), group.getOwner());
			}
		});
	}

	synchronized EMGroup findGroup(String groupId) {
		return groups.get(groupId);
	}

	synchronized void clearLocalGroups() {
		localGroups.clear();
	}

	/** 把当前用户的暂存事件交给监听器（在锁外回调） */
	void deliverPendingEvents() {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null || !EMChat.getInstance().isAppInited() || listeners.isEmpty()) {
			return;
		}
		List<GroupEvent> events;
		synchronized (this) {
			events = pendingEvents.remove(user);
		}
		if (events != null) {
			for (GroupEvent e : events) {
				for (GroupChangeListener l : listeners) {
					e.deliver(l);
				}
			}
		}
	}

	private void post(String user, GroupEvent event) {
		synchronized (this) {
			List<GroupEvent> events = pendingEvents.get(user);
			if (events == null) {
				events = new ArrayList<GroupEvent>();
				pendingEvents.put(user, events);
			}
			events.add(event);
		}
		// When the recipient is the logged-in user and delivery is possible, listeners run here
		// synchronously on the calling thread before the group operation returns; in the SDK these
		// events arrive from the server on its own thread.
		deliverPendingEvents();
	}

	private String requireUser() throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		return user;
	}

	private EMGroup requireGroup(String groupId) throws EaseMobException {
		EMGroup group = findGroup(groupId);
		if (group == null) {
			throw new EaseMobException("group not exist: " + groupId);
		}
		return group;
	}

	private EMGroup requireOwnGroup(String groupId) throws EaseMobException {
		String user = requireUser();
		EMGroup group = requireGroup(groupId);
		if (!user.equals(group.getOwner())) {
			throw new EaseMobException(user + " is not the owner of group " + groupId);
		}
		return group;
	}

	private void addMembers(EMGroup group, String[] users) throws EaseMobException {
		if (users == null) {
			return;
		}
		synchronized (group) {
			int added = 0;
			for (String u : users) {
				if (!group.hasMember(u)) {
					added++;
				}
			}
			if (group.getAffiliationsCount() + added > group.getMaxUsers()) {
				throw new EaseMobException("group " + group.getGroupId() + " is full");
			}
			for (String u : users) {
				group.addMember(u);
			}
		}
	}
}
