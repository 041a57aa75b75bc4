/*
 * Shows the groups the user has joined, one row per SearchChild, with its name and picture. Rows
 * are recycled through a ViewHolder kept in the view's tag. A private helper posts uid, token and
 * a picture path to the photo endpoint. On a successful reply it decodes the returned picture
 * string into a bitmap for a circular image view.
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
import com.zendera.powerbeats.lyuck.test.SearchChild;
import com.zendera.powerbeats.lyuck.ui.CircleImageView;
import com.zendera.powerbeats.lyuck.util.LyuckDebug;
import com.zendera.powerbeats.util.BaseBitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinedGroupAdapter extends BaseAdapter {

	private Activity mActivity;

	private LayoutInflater mInflater;

	private List<SearchChild> mGroups;

	public JoinedGroupAdapter(Activity activity, List<SearchChild> groups) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mGroups = groups;
	}

	/**
	 * A null group list yields an empty list view instead of an error.
	 */
	public int getCount() {
		return mGroups == null ? 0 : mGroups.size();
	}

	public SearchChild getItem(int position) {
		return mGroups == null ? null : mGroups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// New rows inflate item_joined_groups and store their child views in a ViewHolder set
			// as the tag, so later binds skip findViewById.
			convertView = mInflater.inflate(R.layout.item_joined_groups, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SearchChild group = getItem(position);
		holder.tv_group_name.setText(group.getName());
		// A null or empty picture URL falls back to the default icon; setting it explicitly also
		// replaces whatever image a recycled row held.
		if (group.getPic() != null && !"".equals(group.getPic())) {
			PowerbeatsApplication.imageLoader.displayImage(group.getPic(), holder.iv_group_icon,
					PowerbeatsApplication.options);
		} else {
			holder.iv_group_icon.setImageResource(R.drawable.user_item_icon);
		}
		return convertView;
	}

	// Loads an encoded picture and shows it only if the view is still tagged with the same path.
	private void getPhotoThread(final String path, final CircleImageView civGroupIcon) {
		// Credentials come from the i_user preferences and default to empty strings when absent.
		SharedPreferences sp = mActivity.getSharedPreferences("i_user", Context.MODE_PRIVATE);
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
			// A JSON or encoding failure is only printed, and the request still goes out, possibly
			// without this body.
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The path is used twice: appended to the photo URL and sent as pic_path in the JSON body.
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
							// ret must be 1 and data.pic non-empty before any image is set;
							// otherwise the view keeps its current image.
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
							// Missing ret, data or pic raises JSONException, which is only
							// printed.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failures are only logged with the exception code and message; the view
						// is not changed.
						LyuckDebug.showLog(error.getExceptionCode() + ":" + msg);
					}
				});
	}

	static class ViewHolder {
		ImageView iv_group_icon;
		TextView tv_group_name;

		public ViewHolder(View view) {
			iv_group_icon = (ImageView) view.findViewById(R.id.iv_group_icon);
			tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
		}
	}
}
