/*
 * Shows a flat, filterable list of group search results. The rows use the same layout and the same
 * join-button behaviour as the expandable search adapter. getFilter supplies a single ArrayFilter.
 * On first use it snapshots the current list into mOriginalValues and from then on always filters
 * that snapshot, matching the typed prefix against each name either directly or through
 * CharacterParser.getSelling. publishResults swaps the visible list mChilds for the matches and
 * refreshes the view. A tap on a row's add button fetches the group from the EaseMob server on a
 * background thread. It then either shows a toast, when the stored user id is already a member, or
 * opens VerificationActivity.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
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

@SuppressLint("DefaultLocale")
public class SearchLvAdapter extends BaseAdapter implements Filterable{
	
	/**
	 * The currently displayed rows. At first this is the caller's list. After any filter pass it
	 * is replaced by the filter's result list.
	 */
	private List<SearchChild> mChilds;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Unfiltered snapshot taken on the first filter pass. Every later pass searches this snapshot,
	 * so a shorter query widens the results again instead of narrowing an already filtered list.
	 */
	private ArrayList<SearchChild> mOriginalValues;
	private ArrayFilter mFilter;
	/**
	 * Guards copying to and from mOriginalValues. performFiltering runs on the Filter's worker
	 * thread, not the UI thread.
	 */
	private final Object mLock = new Object();
	
	public SearchLvAdapter(Context context, List<SearchChild> childs) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mChilds = childs;
	}

	@Override
	public int getCount() {
		// A null list reports no rows, so getView is never asked to bind one.
		return mChilds == null ? 0 : mChilds.size();
	}

	@Override
	public SearchChild getItem(int position) {
		return mChilds == null ? null : mChilds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			// Inflating against parent without attaching keeps the layout params from the row's
			// root element.
			convertView = mInflater.inflate(R.layout.group_search_c_, parent,false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final SearchChild sc = getItem(position);
		Log.e("", "======1===pic***="+sc.getPic());
		PowerbeatsApplication.imageLoader.displayImage(CommonURL.get_group_pic+sc.getId(), holder.civ_group_icon, PowerbeatsApplication.options);
		holder.tv_group_name.setText(sc.getName());
		holder.tv_group_desc.setText(sc.getDesc());
		holder.tv_distance.setVisibility(sc.getDistance() == -1.0 ? View.GONE : View.VISIBLE);
		// Same two-decimal rounding as the expandable adapter. For example 0.005 * 100 = 0.5
		// rounds to 1, shown as "0.01km".
		long d = Math.round(sc.getDistance()*100);
		Double dis = d/100.0;
		String distance = dis+"";
		holder.tv_distance.setText(distance+"km");
		// Re-set on each bind so a recycled row's button refers to the SearchChild now shown in
		// it.
		holder.iv_group_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						EMGroup group = null;
						boolean joined = false;
						SharedPreferences sp = mContext.getSharedPreferences("i_user", Context.MODE_PRIVATE);
						String uid = sp.getString("i_uid", "");
						try {
							// A failed fetch leaves group null. The check then reports not joined
							// and the verification screen opens.
							group = EMGroupManager.getInstance().getGroupFromServer(sc.getId());
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						if(group!=null){
							if(group.getMembers()!=null&&group.getMembers().size()>0){
								for(String member:group.getMembers()){
									// The break preserves the true result, because each iteration
									// overwrites joined.
									joined = member.equals(uid);
									if(joined){
										break;
									}
								}
							}
						}
						// The cast on the next line assumes mContext is an Activity; the toast and
						// startActivity both run on the UI thread.
						final boolean in = joined;
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if(in){
									Toast.makeText(mContext, "你已经在这个群里面！", Toast.LENGTH_SHORT).show();
								}else{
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
	
	static class ViewHolder{
		ImageView civ_group_icon;
		
		TextView tv_group_name;
		
		TextView tv_group_desc;
		
		TextView tv_distance;
		
		ImageView iv_group_add;

		public ViewHolder(View v) {
			civ_group_icon = (ImageView) v.findViewById(R.id.civ_group_icon);
			tv_group_name = (TextView) v.findViewById(R.id.tv_group_name);
			tv_distance = (TextView) v.findViewById(R.id.tv_distance);
			tv_group_desc = (TextView) v.findViewById(R.id.tv_group_desc);
			iv_group_add = (ImageView) v.findViewById(R.id.iv_group_add);
		}
	}
	
	@Override
	public Filter getFilter() {
		// Created lazily and then reused, so every filter request shares one ArrayFilter and one
		// snapshot.
		if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
	}
	
	private class ArrayFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The first pass copies whatever mChilds holds at that moment. Later changes to the
			// caller's list are not seen by the filter.
			if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<SearchChild>(mChilds);
                }
            }
			// An empty or null prefix returns a copy of the whole snapshot, restoring all rows.
			if (prefix == null || prefix.length() == 0){
				ArrayList<SearchChild> list;
                synchronized (mLock) {
                	list = new ArrayList<SearchChild>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else{
				// Uppercased so matching ignores case, for example "ab" becomes "AB".
				final String prefixString = prefix.toString().toUpperCase();
				final ArrayList<SearchChild> values;
                synchronized (mLock) {
                	values = new ArrayList<SearchChild>(mOriginalValues);
                }
                final int count = values.size();
                final ArrayList<SearchChild> newValues = new ArrayList<SearchChild>();
                for (int i = 0; i < count; i++) {
                	final SearchChild value = values.get(i);
                    String valueText = value.getName().trim();
                    //输入不是中文时按拼音匹配
					if (Character.getType(prefix.charAt(0)) != Character.OTHER_LETTER) {
						// The untrimmed name is converted and uppercased, so it compares against
						// prefixString in the same case.
						valueText = CharacterParser.getInstance().getSelling(value.getName()).toUpperCase();
					}
					//当内容里有能匹配 前缀的字母时  将此条加进新的list中
                    if (valueText.contains(prefixString)) {
                    	newValues.add(value);
					} else {
						// match by word.
						final String[] words = valueText.split(" ");
						// Splits on single spaces and adds the item once, at the first word
						// starting with the prefix; the break prevents duplicates.
						final int wordCount = words.length;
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
		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {
			// Replaces the visible list with the matches; mOriginalValues keeps the full set for
			// the next pass.
			mChilds = (List<SearchChild>) results.values;
            // With matches the list redraws. With none the data is marked invalid, which shows the
            // list as empty.
            if (results.count > 0){
                notifyDataSetChanged();
            } else{
                notifyDataSetInvalidated();
            }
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
