/*
 * Backs a checkable list of nearby users. Each row shows a name, an avatar, a distance rounded to
 * two decimals and a check box for choosing that user. Check states live in mCheckeds, indexed
 * like mAllNears, the unfiltered list, so they survive filtering; getView and the check listener
 * map a shown Near back to that index with indexOf. The filter works like the member list's: it
 * snapshots the list on first use, matches the typed prefix against names or their getSelling
 * form, and swaps mNears for the result. getNearUsers walks mAllNears and returns the ids of every
 * checked user.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.zendera.powerbeats.lyuck.bean.Near;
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
public class NearsListAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private LayoutInflater mInflater;
	private final Object mLock = new Object();
	/**
	 * mNears is the list shown and is replaced by each filtering. mAllNears keeps the
	 * constructor's list, which is the same reference as the caller's list when one was given.
	 */
	private List<Near> mNears,mAllNears;
	/**
	 * Null until the first filtering, then a copy of mNears taken once and read by every later
	 * filtering.
	 */
	private ArrayList<Near> mOriginalValues;
	private ArrayFilter mFilter;
	/**
	 * Holds one flag per entry of mAllNears at the same index. The constructor fills it with
	 * false, and publishResults pads it when mAllNears has grown.
	 */
	private List<Boolean> mCheckeds;

	public NearsListAdapter(Context context, List<Near> nears) {
		mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		// A null argument gives two separate empty lists, so neither mNears nor mAllNears is ever
		// null after construction.
		this.mNears = nears != null ? nears : new ArrayList<Near>();
		this.mAllNears = nears != null ? nears : new ArrayList<Near>();
		mCheckeds = new ArrayList<Boolean>();
		for(int i=0;i<mNears.size();i++){
			mCheckeds.add(false);
		}
	}
	
	/**
	 * Returns the ids of checked users in mAllNears order, or an empty array when none is checked.
	 * For example, flags set at indices 1 and 3 with ids "a" and "c" build "a,c", which splits
	 * back into ["a", "c"].
	 */
	public String[] getNearUsers(){
		StringBuffer sb = null;
		if(this.mNears == null || this.mAllNears == null)
			return null;
		// 勾选按原来的列表记, 过滤后勾过的人也还在
		for(int i=0;i<mAllNears.size();i++){
			// Reads the flag at the full-list index, so a checked user hidden by the current
			// filter is still returned.
			if(this.mCheckeds.get(i)){
				Near near = this.mAllNears.get(i);
				if(sb == null){
					if(near != null)
						sb = new StringBuffer(near.getId());
				}
				else{
					sb.append(","+near.getId());
				}
			}
		}
		
		// The ids are joined with commas and then split, so each id becomes one array element.
		return sb != null && sb.toString() != null ? sb.toString().split(",") : new String[0] ;
	}

	
	@Override
	public int getCount() {
		return mNears == null ? 0 : mNears.size();
	}

	@Override
	public Near getItem(int position) {
		return mNears == null ? null : mNears.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_near_item,parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Near near = getItem(position);
		holder.cb_chosen.setOnCheckedChangeListener(null);// 复用的行还挂着原来那一行的监听
		// Both this read and the listener locate the flag with indexOf, which returns the first
		// entry equal to near, so equal entries share one flag. It runs after the old listener is
		// cleared, so setChecked cannot write this row's state into another user's slot.
		holder.cb_chosen.setChecked(mCheckeds.get(mAllNears.indexOf(near)));
		holder.tv_near_name.setText(near.getName());
		// Rounds to two decimals by scaling by 100, rounding to a long and dividing back. For
		// example, 1.23456 becomes 123.456, rounds to 123, and shows as "1.23km"; a whole distance
		// such as 2 shows as "2.0km".
		double dist = near.getDistance().doubleValue();
		long rounded = Math.round(dist*100.0);
		dist = (double)rounded / 100;
		holder.tv_distance.setText(dist + "km");
		if (near.getPic() == null || near.getPic().equals(""))
			holder.iv_near_icon.setImageResource(R.drawable.user_item_icon);
		else
			PowerbeatsApplication.imageLoader.displayImage(near.getPic(),holder.iv_near_icon,PowerbeatsApplication.options);
		
		// Writes the new state at the user's index in the full list, then redraws so other visible
		// rows stay consistent with mCheckeds.
		holder.cb_chosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCheckeds.set(mAllNears.indexOf(near), buttonView.isChecked());
				NearsListAdapter.this.notifyDataSetChanged();
				int s = getNearUsers().length;
			}
		});
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}
	
	private class ArrayFilter extends Filter {
		
        /**
         * Runs off the UI thread. An empty or null prefix returns a copy of the whole snapshot;
         * otherwise it returns a new list of matches.
         */
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (mOriginalValues == null) {       	
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Near>(mNears);
                }
            }
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Near> list;
                synchronized (mLock) {
                    list = new ArrayList<Near>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toUpperCase();
                ArrayList<Near> values;
                synchronized (mLock) {
                    values = new ArrayList<Near>(mOriginalValues);
                }
                final int count = values.size();
                final ArrayList<Near> newValues = new ArrayList<Near>();
                for (int i = 0; i < count; i++) {
                    final Near value = values.get(i);
                    // When the prefix starts with an OTHER_LETTER character, the name is trimmed
                    // and lower-cased before comparison. Otherwise it is replaced below by its
                    // getSelling form, upper-cased, to match the upper-cased prefix.
                    String valueText = value.getName().trim().toLowerCase();
                    
                    if (Character.getType(prefix.charAt(0))!= Character.OTHER_LETTER)
                        valueText = CharacterParser.getInstance().getSelling(value.getName()).toUpperCase();

                    
                    // First match against the whole, non-splitted value
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Split on single spaces; the loop starts at word 0 so an empty leading
                        // word is checked too.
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
        	// mAllNears is the caller's list, so it may have grown since construction. Padding
        	// with false keeps every index used by getView and the listener inside mCheckeds.
        	for(int i=mCheckeds.size();i<mAllNears.size();i++){
    			mCheckeds.add(false);
    		}
            // Runs on the UI thread and swaps in the result list, leaving mAllNears and the check
            // flags untouched.
            mNears = (List<Near>) results.values;
            // With zero matches the adapter reports itself invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
	
	/**
	 * Caches the four row views so recycled rows are bound without new lookups.
	 */
	static class ViewHolder {
		CheckBox cb_chosen;
		ImageView iv_near_icon;
		TextView tv_near_name;
		TextView tv_distance;

		public ViewHolder(View v) {
			cb_chosen = (CheckBox) v.findViewById(R.id.cb_chosen);
			iv_near_icon = (ImageView) v.findViewById(R.id.iv_near_icon);
			tv_near_name = (TextView) v.findViewById(R.id.tv_near_name);
			tv_distance = (TextView) v.findViewById(R.id.tv_distance);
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
