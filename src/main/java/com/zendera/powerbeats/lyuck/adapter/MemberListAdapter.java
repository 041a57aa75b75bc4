/*
 * Backs a list of group members with one row per Member, showing the name, an avatar and a badge
 * that reads either as the manager label or as a remove control. A tap on the badge hands that
 * row's member to the registered OnRemoveMemberListener, and removeMember then drops it from both
 * the shown list and the pre-filter snapshot. getFilter supplies a Filter that snapshots the
 * current list into mOriginalValues on its first run and from then on matches prefixes against
 * that snapshot, replacing mMembers with each result. mLock guards the snapshot, because the
 * filter reads it on a worker thread while removeMember may change it.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.test.Member;
import com.zendera.powerbeats.lyuck.ui.CircleImageView;
import com.zendera.powerbeats.lyuck.util.CharacterParser;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListAdapter extends BaseAdapter implements Filterable {

	private Activity mContext;
	private LayoutInflater mInflater;
	private final Object mLock = new Object();
	/**
	 * The list currently shown. It starts as the caller's own list reference and is replaced by
	 * the filter's result list after each filtering.
	 */
	private List<Member> mMembers;
	/**
	 * Stays null until the first filtering, then holds a copy of mMembers as it was at that
	 * moment; every later filtering reads from it.
	 */
	private ArrayList<Member> mOriginalValues;
	private ArrayFilter mFilter;
	/**
	 * While this is null, taps on a row's badge do nothing.
	 */
	private OnRemoveMemberListener removeMemberListener = null;
	
	/**
	 * Receives the member whose badge was tapped; the adapter ignores the returned boolean.
	 */
	public interface OnRemoveMemberListener{
		public boolean onRemoveListener(Member member);
	}

	public MemberListAdapter(Activity context, List<Member> members) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mMembers = members;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter shows no rows instead of failing.
		return mMembers == null ? 0 : mMembers.size();
	}

	@Override
	public Member getItem(int position) {
		return mMembers == null ? null : mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it changes whenever filtering removes or reorders rows.
		return position;
	}

	
	/**
	 * Removes the first equal element, since List.remove(Object) compares with equals. It does not
	 * call notifyDataSetChanged, so the caller refreshes the view. Before any filtering, mMembers
	 * is the caller's list, so that list shrinks too.
	 */
	public void removeMember(Member member){
		if(mMembers.contains(member)){
			mMembers.remove(member);
		}
		synchronized (mLock) {// 过滤前的列表里也去掉, 清除过滤后不再出现
			if(mOriginalValues != null)
				mOriginalValues.remove(member);
		}
	}
	
	@SuppressLint("ResourceAsColor") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when there is no recycled view. The holder goes into the tag so
		// recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_members_item, parent,false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The position indexes mMembers, which is the filtered list once a filter has been
		// published.
		final Member member = mMembers.get(position);
		holder.tv_member_name.setText(member.getName());
		
		// Managers get the manager label in white at size 18 on the public background. Everyone
		// else gets the delete background and the remove label.
		if(member.isManager()){
			holder.iv_member_permissions.setBackgroundResource(R.drawable.group_search_public);
			holder.iv_member_permissions.setText(R.string.member_manager);
			holder.iv_member_permissions.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.iv_member_permissions.setTextSize(18);
		}else{
			holder.iv_member_permissions.setBackgroundResource(R.drawable.group_delete_member);
			holder.iv_member_permissions.setText(R.string.member_remove);
		}
		
		// A null or empty picture path falls back to the bundled default icon. Any other path goes
		// to the application's shared image loader.
		if(member.getPic() == null || "".equals(member.getPic()))
			holder.iv_member_icon.setImageResource(R.drawable.user_item_icon);
		else
			PowerbeatsApplication.imageLoader.displayImage(member.getPic(), holder.iv_member_icon, PowerbeatsApplication.options);
		
		// The listener is replaced on every bind, so a recycled row's badge reports the member it
		// shows now, not the one the view was first created for.
		holder.iv_member_permissions.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(removeMemberListener != null)
					removeMemberListener.onRemoveListener(member);
			}
			
		});
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so every filtering call shares the same snapshot.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	public void setOnRemoveMemberListener(OnRemoveMemberListener listener){
		this.removeMemberListener = listener;
	}
	
	@SuppressLint("DefaultLocale") 
    private class ArrayFilter extends Filter {
		
        /**
         * Filter runs this off the UI thread. The result lists are always new ArrayLists, so
         * publishing them never aliases the snapshot.
         */
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The snapshot is taken only once. Members added to mMembers after this point never
            // appear in later results.
            if (mOriginalValues == null) {       	
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Member>(mMembers);
                }
            }
            // A null or empty prefix restores a full copy of the snapshot, which clears the
            // filter.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Member> list;
                synchronized (mLock) {
                    list = new ArrayList<Member>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toUpperCase();
                ArrayList<Member> values;
                synchronized (mLock) {
                    values = new ArrayList<Member>(mOriginalValues);
                }
                final int count = values.size();
                final ArrayList<Member> newValues = new ArrayList<Member>();
                for (int i = 0; i < count; i++) {
                    final Member value = values.get(i);
                    String valueText = value.getName();
                    
                    // If the prefix's first character is not OTHER_LETTER (the category that holds
                    // caseless letters such as CJK ideographs), each name is replaced by its
                    // getSelling form, upper-cased. For example, the prefix "li" becomes "LI"; 'l'
                    // is a lowercase letter, so a member is kept when the converted name contains
                    // "LI". An ideograph prefix compares against the raw name.
                    if (Character.getType(prefix.charAt(0))!= Character.OTHER_LETTER)
                    	valueText = CharacterParser.getInstance().getSelling(value.getName()).toUpperCase();

                    
                    // First match against the whole, non-splitted value
                    if (valueText.contains(prefixString)) {
                    	newValues.add(value);
                    } else {
                        // Split on single spaces, so a leading space gives an empty first word,
                        // which the loop also checks.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        // Start at index 0, in case valueText starts with space(s)
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                            	newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps the shown list for the result. Later removeMember
            // calls then edit this list and the snapshot separately.
            mMembers = (List<Member>) results.values;
            // With zero matches the adapter reports itself invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
	
	/**
	 * Caches the three row views so recycled rows are bound without new lookups.
	 */
	static class ViewHolder {

		ImageView iv_member_icon;
		TextView tv_member_name;
		TextView iv_member_permissions;
		
		public ViewHolder(View v) {
			iv_member_icon = (ImageView) v.findViewById(R.id.iv_member_icon);
			tv_member_name = (TextView) v.findViewById(R.id.tv_member_name);
			iv_member_permissions = (TextView) v.findViewById(R.id.iv_member_permissions);
		}
		
	}
	
	private void getPhotoThread(final String path, final CircleImageView civGroupIcon){
		SharedPreferences sp = mContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid","");
		String token = sp.getString("token","");
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid",uid);
		    jsonObject.put("token",token);
		    jsonObject.put("pic_path", path);
			params.setBodyEntity(new StringEntity(jsonObject.toString(),"UTF-8"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_photo+path, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LyuckDebug.showLog("conn...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							LyuckDebug.showLog("upload: " + current + "/" + total);
						} else {
							LyuckDebug.showLog("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if(jsonObject.getInt("ret") == 1){
								JSONObject subJSONObject = jsonObject.getJSONObject("data");
								 String pic = subJSONObject.getString("pic");
								 if(pic != null && !"".equals(pic) && civGroupIcon.getTag() != null && civGroupIcon.getTag().equals(path)){
									 Bitmap zenderaIcon = BaseBitmapUtil.stringtoBitmap(pic);
									 civGroupIcon.setImageBitmap(zenderaIcon);
								 }
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode()+":"+msg);
					}
		});
	}
}
