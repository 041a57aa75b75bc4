/*
 * Feeds a list view with ranking rows taken from one of two lists, one for distance and one for
 * calories, chosen by the current OrderType. getCount, getItem and getView all switch on that same
 * type, so changing it through setOrderType or setRanked swaps which list backs every row and
 * redraws the list. Each row shows the rank level, nickname, avatar and the value with its unit. A
 * private helper can also fetch an encoded picture over HTTP and place it on a circular image
 * view.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.zendera.powerbeats.lyuck.bean.Rank;
import com.zendera.powerbeats.lyuck.ui.CircleImageView;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class GroupRankedAdapter extends BaseAdapter {

	/**
	 * Selects which one of the two lists the adapter reads; the two lists are never shown mixed
	 * together.
	 */
	public enum OrderType {
		DISTANCE_ORDER, CALORIE_ORDER
	}

	private Activity mActivity;

	private LayoutInflater mInflater;

	private List<Rank> distances;

	private List<Rank> calories;

	private OrderType mType;

	public GroupRankedAdapter(Activity activity, List<Rank> distances, List<Rank> calories, OrderType showType) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		this.distances = distances;
		this.calories = calories;
		mType = showType;
	}

	/**
	 * The lists held before the call are emptied before being replaced, so passing the same list
	 * objects already held leaves the adapter with empty lists, and any other code holding the old
	 * lists also sees them emptied.
	 */
	public void setRanked(List<Rank> distances, List<Rank> calories, OrderType showType) {
		if (this.distances != null) {
			this.distances.clear();
		}
		if (this.calories != null) {
			this.calories.clear();
		}
		this.distances = distances;
		this.calories = calories;
		mType = showType;
		notifyDataSetChanged();
	}

	public void setOrderType(OrderType type) {
		mType = type;
		notifyDataSetChanged();
	}

	/**
	 * A null list for the active type counts as zero rows instead of failing.
	 */
	public int getCount() {
		int num = 0;
		switch (mType) {
		case DISTANCE_ORDER:
			if (distances != null) {
				num = distances.size();
			}
			break;
		case CALORIE_ORDER:
			if (calories != null) {
				num = calories.size();
			}
			break;
		}
		return num;
	}

	/**
	 * Returns null when the active list is null; position must lie within the active list's size.
	 */
	public Rank getItem(int position) {
		Rank item = null;
		switch (mType) {
		case DISTANCE_ORDER:
			if (distances != null) {
				item = distances.get(position);
			}
			break;
		case CALORIE_ORDER:
			if (calories != null) {
				item = calories.get(position);
			}
			break;
		}
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_ranked_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Rank rank = getItem(position);
		// Appending to a string makes setText show the value as text instead of treating a number
		// as a resource id.
		holder.tv_level.setText(rank.getLevel() + "");
		holder.tv_name.setText(rank.getNickname());
		if (rank.getUrl() != null && !"".equals(rank.getUrl())) {
			PowerbeatsApplication.imageLoader.displayImage(rank.getUrl(), holder.photo,
					PowerbeatsApplication.options);
		} else {
			// Setting the fallback icon explicitly keeps a recycled row from showing the previous
			// user's avatar.
			holder.photo.setImageResource(R.drawable.user_item_icon);
		}
		switch (mType) {
		case DISTANCE_ORDER:
			holder.tv_value.setText(rank.getDistance() + "");
			holder.tv_unit.setText("Km");
			break;
		case CALORIE_ORDER:
			// intValue drops the fraction, so 123.9 calories is shown as 123 KCal.
			holder.tv_value.setText(rank.getCalorie().intValue() + "");
			holder.tv_unit.setText("KCal");
			break;
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so that findViewById runs once per inflated row, not on every
	 * bind.
	 */
	static class ViewHolder {
		TextView tv_level;
		TextView tv_name;
		TextView tv_value;
		TextView tv_unit;
		ImageView photo;

		public ViewHolder(View view) {
			tv_level = (TextView) view.findViewById(R.id.tv_level);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_value = (TextView) view.findViewById(R.id.tv_value);
			tv_unit = (TextView) view.findViewById(R.id.tv_unit);
			photo = (ImageView) view.findViewById(R.id.iv_icon);
		}
	}

	// Loads an encoded picture and shows it only if the view is still tagged with the same path.
	private void getPhotoThread(final String path, final CircleImageView civGroupIcon) {
		// uid and token come from the i_user preferences; missing entries are sent as empty
		// strings.
		SharedPreferences sp = mActivity.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		final String token = sp.getString("token", "");

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("pic_path", path);
			// If building the JSON body fails, the error is only printed and the POST below is
			// still sent.
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The picture path is appended to the photo URL and is also carried in the body as
		// pic_path.
		http.send(HttpRequest.HttpMethod.POST, CommonURL.get_photo + path, params,
				new RequestCallBack<String>() {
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
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							int ret = jsonObject.getInt("ret");
							// Only ret equal to 1 counts as success; any other value leaves the
							// image view unchanged.
							if (ret == 1) {
								JSONObject data = jsonObject.getJSONObject("data");
								String pic = data.getString("pic");
								if (pic != null && !"".equals(pic)) {
									if (civGroupIcon.getTag() != null && civGroupIcon.getTag().equals(path)) {
										civGroupIcon.setImageBitmap(BaseBitmapUtil.stringtoBitmap(pic));
									}
								}
							}
						} catch (JSONException e) {
							// A reply that lacks ret, data or pic throws here, so the view is left
							// untouched.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
					}
				});
	}

}
