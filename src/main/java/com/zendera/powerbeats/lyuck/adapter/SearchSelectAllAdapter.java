/*
 * Lists EaseMob group info entries, each as a row with the group's icon and name. These rows reuse
 * the search result layout. Rows are recycled through a view holder kept in the view's tag. Each
 * bind sets an add-button listener that fetches the group from the server on a new thread and
 * checks whether the stored user id is a member. Back on the UI thread it then either shows a
 * toast or opens VerificationActivity with the group's id and name.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupInfo;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.app.VerificationActivity;

import java.util.List;

public class SearchSelectAllAdapter extends BaseAdapter {
	private List<EMGroupInfo> mChilds;
	private Context mContext;
	private LayoutInflater mInflater;

	public SearchSelectAllAdapter(Context context, List<EMGroupInfo> child) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mChilds = child;
	}

	@Override
	public int getCount() {
		// No null check, so the list given to the constructor must be non-null.
		return mChilds.size();
	}

	@Override
	public Object getItem(int position) {
		return mChilds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_search_c_, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listener and the runnables below act on this row's group.
		final EMGroupInfo sc = mChilds.get(position);

		// The icon URL is the group picture base plus the group id. The loader reuses the holder's
		// image view across recycled rows.
		PowerbeatsApplication.imageLoader.displayImage(CommonURL.get_group_pic + sc.getGroupId(), holder.civ_group_icon, PowerbeatsApplication.options);
		holder.tv_group_name.setText(sc.getGroupName());
		// Replaced on every bind so a recycled row's button targets its current group.
		holder.iv_group_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						EMGroup group = null;
						boolean joined = false;
						SharedPreferences sp = mContext.getSharedPreferences("i_user",Context.MODE_PRIVATE);
						String uid = sp.getString("i_uid", "");
						try {
							// A failed fetch is only printed and group stays null. The user is
							// then treated as not joined.
							group = EMGroupManager.getInstance().getGroupFromServer(sc.getGroupId());
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						if (group != null) {
							if (group.getMembers() != null && group.getMembers().size() > 0) {
								for (String member : group.getMembers()) {
									// joined is overwritten on each member, so breaking at the
									// first match is what keeps it true.
									joined = member.equals(uid);
									if (joined) {
										break;
									}
								}
							}
						}
						// Made final for the inner runnable. The cast on the next line requires
						// mContext to be an Activity.
						final boolean in = joined;
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if (in) {
									Toast.makeText(mContext, "你已经在这个群里面！",Toast.LENGTH_SHORT).show();
								} else {
									// Passes the id and name as the "group_id" and "group_name"
									// extras that VerificationActivity receives.
									Intent intent = new Intent(mContext,VerificationActivity.class);
									intent.putExtra("group_id", sc.getGroupId());
									intent.putExtra("group_name", sc.getGroupName());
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

	static class ViewHolder {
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


}
