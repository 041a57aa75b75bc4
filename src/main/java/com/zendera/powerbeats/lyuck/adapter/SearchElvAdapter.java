/*
 * Feeds a two-level expandable list of group search results. Each SearchGroup supplies a title
 * row, and its SearchChild entries become rows showing a group's icon, name, description and
 * distance. Rows are inflated once and then reused through view holders stored in each view's tag.
 * Every bind attaches a fresh click listener to the add button. A tap fetches the group from the
 * EaseMob server on a new thread and checks whether the user id stored in the "i_user" preferences
 * is among its members. Back on the UI thread it then either shows a toast or opens
 * VerificationActivity.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.app.VerificationActivity;
import com.zendera.powerbeats.lyuck.test.SearchChild;
import com.zendera.powerbeats.lyuck.test.SearchGroup;
import com.zendera.powerbeats.lyuck.ui.CircleImageView;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchElvAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Holds the caller's list by reference, not a copy, so changes the caller makes to it show up
	 * on the next redraw. May be null, which getGroupCount treats as no groups.
	 */
	private List<SearchGroup> mGroups;
	
	private LayoutInflater mInflater;

	private Context mContext;

	public SearchElvAdapter(Context context,List<SearchGroup>groups) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mGroups = groups;
	}

	@Override
	public int getGroupCount() {
		// A null list gives zero groups, so the list view never asks for positions and the other
		// getters that index mGroups are not reached.
		return mGroups == null ? 0 : mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes mGroups is non-null and groupPosition is in range, which holds for positions
		// below getGroupCount. A group whose child list is null reports zero children.
		return mGroups.get(groupPosition).getChilds() == null ? 0: mGroups.get(groupPosition).getChilds().size();
	}

	@Override
	public SearchGroup getGroup(int groupPosition) {
		return mGroups == null ? null : mGroups.get(groupPosition);
	}

	@Override
	public SearchChild getChild(int groupPosition, int childPosition) {
		// Returns null only when the group has no child list. In that case getChildrenCount is 0,
		// so getChildView is not called for that group.
		return mGroups.get(groupPosition).getChilds() == null ? null : mGroups.get(groupPosition).getChilds().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is only the child's index, so children in different groups share ids.
		// hasStableIds returning false tells the list not to rely on ids across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		// A null convertView means there is no recycled row, so one is inflated and its holder
		// cached in the tag. Otherwise the holder from the earlier inflate is reused, which skips
		// the findViewById calls.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.group_search_g, null);
			holder = new GroupViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (GroupViewHolder) convertView.getTag();
		}
		holder.tv_title.setText(mGroups.get(groupPosition).getTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.group_search_c_, null);
			holder = new ChildViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ChildViewHolder) convertView.getTag();
		}
		// sc is final so the click listener and the UI-thread runnable below can capture this
		// row's data.
		final SearchChild sc = getChild(groupPosition, childPosition);
		PowerbeatsApplication.imageLoader.displayImage(CommonURL.get_group_pic+sc.getId(), holder.civ_group_icon, PowerbeatsApplication.options);
		holder.tv_group_name.setText(sc.getName());
		holder.tv_group_desc.setText(sc.getDesc());
		// A distance of exactly -1.0 marks an unknown distance and hides the label. The text below
		// is still set.
		holder.tv_distance.setVisibility(sc.getDistance() == -1.0 ? View.GONE : View.VISIBLE);
		// Rounds to two decimals by scaling. For example 3.14159 * 100 = 314.159 rounds to 314,
		// and 314 / 100.0 = 3.14 gives "3.14km". A value of 2.5 gives 250, then 2.5, then "2.5km",
		// since trailing zeros are not padded.
		long d = Math.round(sc.getDistance()*100);
		Double dis = d/100.0;
		String distance = dis+"";
		holder.tv_distance.setText(distance+"km");
		// The listener is replaced on every bind, so a recycled row's button always acts on the
		// group currently shown in it.
		holder.iv_group_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getGroupFromServer is a network request, so the membership check runs on its own
				// thread rather than blocking the UI thread.
				new Thread(new Runnable() {
					public void run() {
						EMGroup group = null;
						boolean joined = false;
						SharedPreferences sp = mContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
						String uid = sp.getString("i_uid", "");
						try {
							// If the fetch fails, the exception is only printed and group stays
							// null. joined then stays false, so the user is sent to the
							// verification screen.
							group = EMGroupManager.getInstance().getGroupFromServer(sc.getId());
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						if(group!=null){
							if(group.getMembers()!=null&&group.getMembers().size()>0){
								for(String member:group.getMembers()){
									// joined is overwritten on each member, so the break is what
									// keeps a true match from being reset by later members.
									joined = member.equals(uid);
									if(joined){
										break;
									}
								}
							}
						}
						// Copied into a final local for the inner runnable. The cast on the next
						// line requires mContext to be an Activity, or it throws
						// ClassCastException.
						final boolean in = joined;
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if(in){
									Toast.makeText(mContext, "你已经在这个群里面！", Toast.LENGTH_SHORT).show();
								}else{
									// Opens the verification screen, passing the group id and name
									// as the "group_id" and "group_name" extras.
									Intent intent = new Intent(mContext,VerificationActivity.class);
									intent.putExtra("group_id", sc.getId());
									intent.putExtra("group_name", sc.getName());
									mContext.startActivity(intent);
								}
							}
						});
					}
				}).start();
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches the title view of a group row so rebinding a recycled row avoids another lookup.
	 */
	static class GroupViewHolder{
		TextView tv_title;

		public GroupViewHolder(View v) {
			tv_title = (TextView) v.findViewById(R.id.tv_title);
		}
		
	}
	
	/**
	 * Caches the five views of a child row. The same field set is used by the flat search adapters
	 * with the same layout.
	 */
	static class ChildViewHolder{
		ImageView civ_group_icon;
		
		TextView tv_group_name;
		
		TextView tv_group_desc;
		
		TextView tv_distance;
		
		ImageView iv_group_add;

		public ChildViewHolder(View v) {
			civ_group_icon = (ImageView) v.findViewById(R.id.civ_group_icon);
			tv_group_name = (TextView) v.findViewById(R.id.tv_group_name);
			tv_distance = (TextView) v.findViewById(R.id.tv_distance);
			tv_group_desc = (TextView) v.findViewById(R.id.tv_group_desc);
			iv_group_add = (ImageView) v.findViewById(R.id.iv_group_add);
		}
	}
	
	private void getPhotoThread(final String path,final CircleImageView civGroupIcon){
		SharedPreferences sp = mContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("pic_path", path);
			params.setBodyEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_photo+path,params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/"+ total);
						} else {
							LyuckDebug.showLog("reply: " + current + "/"+ total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							if(obj.getInt("ret") == 1){
								String pic = obj.getJSONObject("data").getString("pic");
								if(pic!=null&&!"".equals(pic)){
									if(civGroupIcon.getTag() !=null && civGroupIcon.getTag().equals(path)){
										civGroupIcon.setImageBitmap(BaseBitmapUtil.stringtoBitmap(pic));
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode() + ":"+ msg);
					}
				});
	}

}
