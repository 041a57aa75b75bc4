/*
 * Records group join applications and approvals as InviteMessage rows in a local xUtils database
 * named by DATABASE_NAME. When an application arrives, it reuses any stored row for the same group
 * and applicant and fills in the title, group summary, reason and a status of -1. It then posts
 * the applicant id to a user lookup endpoint and saves the row once that request finishes, whether
 * it succeeds or fails. An approval of the current user's own application is stored the same way
 * with status 1 and no network call. The uid and token, read once from the "i_user" preferences,
 * are shared by the lookup request and the approval query.
 */
package com.zendera.powerbeats.lyuck.listener;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupChangeListener;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.bean.InviteMessage;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupChangeListener implements GroupChangeListener {

	public static final String DATABASE_NAME = "group_listener_message";
	/**
	 * Opened once per listener instance; every lookup and save in this class goes through it.
	 */
	private DbUtils db = null;
	private String uid = "";
	private String token;

	/**
	 * Reads uid and token only here, so later changes to the "i_user" preferences are not seen by
	 * this instance; a missing key yields an empty string.
	 */
	public MyGroupChangeListener() {
		db = DbUtils.create(PowerbeatsApplication.getInstance().getApplicationContext(), DATABASE_NAME);
		SharedPreferences sp = PowerbeatsApplication.getInstance().getApplicationContext().getSharedPreferences("i_user",Context.MODE_PRIVATE);
		uid = sp.getString("i_uid", "");
		token = sp.getString("token", "");
	}

	@Override
	public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
	}

	@Override
	public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
		InviteMessage iMsg = null;
		try {
			// findFirst gives null when no row matches, and a DbException is only logged, so both
			// cases fall through to a new InviteMessage; a found row is reused so saveOrUpdate can
			// overwrite it instead of adding another entry for the same group and applicant.
			iMsg = db.findFirst(Selector.from(InviteMessage.class).where("groupid", "=", groupId).and("applyer", "=", applyer));
		} catch (DbException e2) {
			e2.printStackTrace();
		}

		// Tries the local group cache first and asks the server only on a miss; if the server call
		// throws, group stays null and the message line below falls back to the plain group name.
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupId);
			} catch (EaseMobException e1) {
				e1.printStackTrace();
			}
		}

		if (iMsg == null) {
			iMsg = new InviteMessage();
		}
		iMsg.setUid(EMChatManager.getInstance().getCurrentUser());
		iMsg.setGroupId(groupId);
		iMsg.setApplyer(applyer);
		iMsg.setTitle(applyer + PowerbeatsApplication.getInstance().getApplicationContext().getString(R.string.mygroup_chang_shengqingjiaru) + groupName);
		// 取不到群时只写群名, 申请照样记下
		iMsg.setMessage(group == null ? groupName : group.getGroupName() + "(" + group.getAffiliationsCount() + "/" + group.getMaxUsers() + ")");
		iMsg.setReason(reason);
		// -1 marks a received application; approvals at the end of onApplicationAccept use 1.
		iMsg.setStatus(-1);
		// The row is not saved here; saving happens in the HTTP callback, so it lands in the
		// database only after the lookup request completes.
		getMemberInfoByUid(iMsg,groupName);
	}

	/**
	 * Sends {uid, token, get_uid} as a JSON body; if building the body throws, the exception is
	 * only logged and the request is still sent without that body.
	 */
	public void getMemberInfoByUid(InviteMessage iMsg, String groupname) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("get_uid", iMsg.getApplyer());
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_by_id, params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/" + total);
						} else {
							LyuckDebug.showLog("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LyuckDebug.showLog("reply: " + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							// A reply without "ret" or "data.nickname" throws JSONException, which
							// is caught, so the title keeps the applicant id.
							int resultCode = result.getInt("ret");
							// For a reply like {"ret":1,"data":{"nickname":"nick"}}, the title
							// becomes "nick" plus the join text plus the group name; a ret of 0
							// leaves the id-based title.
							if (resultCode != 0) {
								JSONObject data = result.getJSONObject("data");
								String nickname = data.getString("nickname");
								iMsg.setTitle(nickname + PowerbeatsApplication.getInstance().getApplicationContext().getString(R.string.mygroup_chang_shengqingjiaru) + groupname);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 查不到昵称时标题留着申请人的id, 申请照样保存
						saveMessage(iMsg);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request still saves the row, with the applicant id left in the
						// title.
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
						saveMessage(iMsg);
					}
				});
	}

	@Override
	public void onApplicationAccept(String groupId, String groupName, String accepter) {
		InviteMessage iMsg = null;
		try {
			// Matches rows whose applicant is the uid from preferences, i.e. this user's own
			// earlier application to the group.
			iMsg = db.findFirst(Selector.from(InviteMessage.class).where("groupid", "=", groupId).and("applyer", "=", uid));
		} catch (DbException e2) {
			e2.printStackTrace();
		}

		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupId);
			} catch (EaseMobException e1) {
				e1.printStackTrace();
			}
		}

		// 通过了群申请
		if (iMsg == null) {
			iMsg = new InviteMessage();
		}
		iMsg.setUid(EMChatManager.getInstance().getCurrentUser());
		iMsg.setGroupId(groupId);
		iMsg.setApplyer(uid);
		iMsg.setTitle(PowerbeatsApplication.getInstance().getApplicationContext().getString(R.string.mygroup_chang_shengqingjiaru) + groupName);
		// 取不到群时只写群名, 申请照样记下
		iMsg.setMessage(group == null ? groupName : group.getGroupName() + "(" + group.getAffiliationsCount() + "/" + group.getMaxUsers() + ")");
		iMsg.setStatus(1);

		saveMessage(iMsg);
	}

	/**
	 * saveOrUpdate inserts a new row or updates an existing one; a DbException is logged and
	 * dropped, so callers never learn whether the save worked.
	 */
	private void saveMessage(InviteMessage iMsg) {
		try {
			db.saveOrUpdate(iMsg);
			LyuckDebug.showLog("Success to save information!");
		} catch (DbException e) {
			LyuckDebug.showLog("Failed to save information!");
			e.printStackTrace();
		}
	}

	@Override
	public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
	}

	@Override
	public void onInvitationAccpted(String groupId, String inviter, String reason) {
	}

	@Override
	public void onInvitationDeclined(String groupId, String invitee, String reason) {
	}

	@Override
	public void onUserRemoved(String groupId, String groupName) {
	}

	@Override
	public void onGroupDestroy(String groupId, String groupName) {
	}

}
