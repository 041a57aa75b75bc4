/*
 * Lets the user pick people to add to a group, taking candidates from the other groups the user
 * belongs to. A worker thread asks the server for the user's groups and for each group's members,
 * and collects candidate uids with nicknames. It then removes the user and the current group's
 * members and hands the result to a multi-choice list on the UI thread. Confirming turns the
 * checked rows into uids. On another thread, EMGroupManager adds them directly if the current user
 * owns the group, or sends invitations otherwise. The uid and token for every request come from
 * the i_user preferences.
 */
package com.zendera.powerbeats.lyuck.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请联系人入群：联系人 = 自己所在其他群组的成员(group/get_join_group + group/get_group_member)
 */
public class ContactActivity extends Activity {

	private ListView lv_contacts;
	private String group_id;
	private String uid;
	private String token;
	/**
	 * Uids in the same order as the list rows, so row i is contactIds.get(i).
	 */
	private List<String> contactIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_contact);
		group_id = getIntent().getStringExtra("group_id");
		SharedPreferences sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		uid = sp.getString("i_uid", "");
		token = sp.getString("token", "");
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		lv_contacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getContactsFromServer();
	}

	private void getContactsFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Insertion order is kept, so rows follow the server's order. A uid seen in
				// several groups keeps its first position and the last nickname.
				final Map<String, String> contacts = new LinkedHashMap<String, String>();
				Set<String> members = new HashSet<String>(); // 已是本群成员
				members.add(uid);
				try {
					JSONObject json = new JSONObject();
					json.put("uid", uid);
					json.put("token", token);
					json.put("get_uid", uid);
					String result = HttpUtil.SendRequest(CommonURL.get_join_group, json.toString());
					JSONObject groups = new JSONObject(result);
					// Members are fetched only when ret is nonzero; any other response leaves the
					// map empty.
					if (groups.getInt("ret") != 0) {
						JSONArray data = groups.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							String groupid = data.getJSONObject(i).getString("groupid");
							// Passing null for the current group sends its members into the
							// exclusion set instead of the candidates.
							getMembers(groupid, groupid.equals(group_id) ? null : contacts, members);
						}
					}
				} catch (JSONException e) {
					// A parse error stops fetching the remaining groups, but whatever was already
					// collected is still shown.
					e.printStackTrace();
				}
				// Removal runs after all groups are read, so the current group's members are
				// excluded wherever that group came in the list.
				contacts.keySet().removeAll(members);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showContacts(contacts);
					}
				});
			}
		}).start();
	}

	/**
	 * 取群成员：contacts 为 null 时(本群)只记入 members
	 */
	private void getMembers(String groupid, Map<String, String> contacts, Set<String> members)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uid", uid);
		json.put("token", token);
		json.put("groupid", groupid);
		String result = HttpUtil.SendRequest(CommonURL.get_group_member, json.toString());
		// An empty response skips this group without an error.
		if (result.equals("")) {
			return;
		}
		JSONObject object = new JSONObject(result);
		if (object.getInt("ret") == 0) {
			return;
		}
		JSONObject names = object.getJSONObject("data").getJSONObject("members_names");
		Iterator<?> keys = names.keys();
		while (keys.hasNext()) {
			JSONObject user = names.getJSONObject(keys.next().toString());
			String member = user.getString("uid");
			if (contacts == null) {
				members.add(member);
			} else {
				// Falls back to the uid when no nickname is given.
				contacts.put(member, user.optString("nickname", member));
			}
		}
	}

	private void showContacts(Map<String, String> contacts) {
		// Ids and labels come from the same map iteration, which keeps them aligned by position.
		contactIds = new ArrayList<String>(contacts.keySet());
		lv_contacts.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				new ArrayList<String>(contacts.values())));
		if (contactIds.isEmpty()) {
			CommonM.setToast(this, "没有可邀请的联系人");
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.group_contact_back:
				finish();
				break;
			case R.id.group_contact_confirm:
				SparseBooleanArray checked = lv_contacts.getCheckedItemPositions();
				final List<String> users = new ArrayList<String>();
				// The loop is skipped when there are no checked positions, which leads to the
				// empty-selection toast.
				for (int i = 0; checked != null && i < contactIds.size(); i++) {
					if (checked.get(i)) {
						users.add(contactIds.get(i));
					}
				}
				if (users.isEmpty()) {
					CommonM.setToast(this, getString(R.string.add_member_info));
				} else {
					inviteUsers(users.toArray(new String[users.size()]));
				}
				break;
		}
	}

	/**
	 * 群主直接加人，否则发送邀请
	 */
	private void inviteUsers(final String[] users) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Tries the local group cache first, then the server.
					EMGroup group = EMGroupManager.getInstance().getGroup(group_id);
					if (group == null) {
						group = EMGroupManager.getInstance().getGroupFromServer(group_id);
					}
					// The owner adds members at once; anyone else sends invitations with no reason
					// text.
					if (EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
						EMGroupManager.getInstance().addUsersToGroup(group_id, users);
					} else {
						EMGroupManager.getInstance().inviteUser(group_id, users, null);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonM.setToast(ContactActivity.this, getString(R.string.group_add_member));
							// Static flag raised on success, before the screen closes.
							GroupInfoActivity.isAddMember = true;
							finish();
						}
					});
				} catch (EaseMobException e) {
					// An EaseMobException only shows the failure toast, and the screen stays open
					// for another try.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonM.setToast(ContactActivity.this, getString(R.string.group_add_member_fail));
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("邀请联系人");
		MobclickAgent.onEvent(this, "邀请联系人");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("邀请联系人");
	}
}
