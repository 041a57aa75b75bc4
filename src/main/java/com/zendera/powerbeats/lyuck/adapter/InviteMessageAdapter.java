/*
 * Lists group invitation or application messages and lets the user accept the pending ones. Each
 * row shows the title, message and reason, plus a group picture loaded from a URL built from the
 * group id. The message's status decides whether an agree button, an agreed label or a refused
 * label is visible. Pressing agree shows a blocking spinner and accepts the application through
 * EMGroupManager on a background thread. It then stores the new status, and back on the UI thread
 * it reloads messages from the local database and redraws.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.bean.InviteMessage;
import com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener;

import java.util.List;

@SuppressLint("InflateParams")
public class InviteMessageAdapter extends BaseAdapter {

	private Activity mActivity;

	private LayoutInflater mInflater;

	private List<InviteMessage> msgs;

	private ProgressDialog progDialog;

	public InviteMessageAdapter(Activity activity, List<InviteMessage> msgs) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		this.msgs = msgs;
	}

	/**
	 * Replaces the list reference without copying; a null list shows zero rows.
	 */
	public void setChangedData(List<InviteMessage> msgs) {
		this.msgs = msgs;
		notifyDataSetChanged();
	}

	public int getCount() {
		return msgs == null ? 0 : msgs.size();
	}

	public InviteMessage getItem(int position) {
		return msgs == null ? null : msgs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_invite_message, null, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final InviteMessage message = getItem(position);
		holder.tv_title.setText(message.getTitle());
		holder.tv_message.setText(message.getMessage());
		holder.tv_reason.setText(message.getReason());
		Log.e("",
				"+1+dateid=" + message.getId() + "===data==" + msgs.size() + "   ==uid=" + message.getUid()
						+ "---groupid=" + message.getGroupId() + "----");

		PowerbeatsApplication.imageLoader.displayImage(CommonURL.get_group_pic + message.getGroupId(),
				holder.iv_icon, PowerbeatsApplication.options);
		// Status: -1 pending, 0 refused, 1 agreed
		if (message.getStatus() == -1) {
			holder.btn_agree.setVisibility(View.VISIBLE);
			holder.tv_agree.setVisibility(View.GONE);
			holder.tv_refusal.setVisibility(View.GONE);

			// The listener is attached each time a pending row is bound and captures that row's
			// current item, so a recycled button acts on the message it now shows.
			holder.btn_agree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showProgressDialog("");
					// Network and database work run off the UI thread; only the refresh below is
					// posted back to it.
					new Thread(new Runnable() {
						public void run() {
							try {
								EMGroupManager.getInstance()
										.acceptApplication(message.getApplyer(), message.getGroupId());
								// Status is set to 1 and saved only when acceptApplication returns
								// without throwing; on failure the stored message keeps its old
								// status.
								message.setStatus(1);
								DbUtils db = DbUtils.create(PowerbeatsApplication.getInstance()
										.getApplicationContext(), MyGroupChangeListener.DATABASE_NAME);
								try {
									db.saveOrUpdate(message);
								} catch (DbException e) {
									e.printStackTrace();
								}
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
							// This post runs whether or not accepting succeeded, so the spinner is
							// dismissed and the list reloaded in both cases.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									getData();
									notifyDataSetChanged();
									dissmissProgressDialog();
								}
							});
						}
					}).start();
				}
			});
		} else if (message.getStatus() == 0) {
			holder.btn_agree.setVisibility(View.GONE);
			holder.tv_agree.setVisibility(View.GONE);
			holder.tv_refusal.setVisibility(View.VISIBLE);
		} else if (message.getStatus() == 1) {
			holder.btn_agree.setVisibility(View.GONE);
			holder.tv_agree.setVisibility(View.VISIBLE);
			holder.tv_refusal.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Reloads at most 10 messages for the current chat user, highest id first, and replaces the
	 * adapter's list. After an accept, the list is cut to those 10 even if more were shown before.
	 * On a database error the previous list is kept.
	 */
	private void getData() {
		DbUtils db = DbUtils.create(PowerbeatsApplication.getInstance().getApplicationContext(),
				MyGroupChangeListener.DATABASE_NAME);
		try {
			msgs = db.findAll(Selector.from(InviteMessage.class)
					.where("uid", "=", EMChatManager.getInstance().getCurrentUser()).orderBy("id", true).limit(10)
					.offset(0));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one dialog lazily and reuses it afterwards; it cannot be cancelled, so the user
	 * waits until the background work posts its dismissal.
	 */
	private void showProgressDialog(String message) {
		if (progDialog == null) {
			progDialog = new ProgressDialog(mActivity);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.setMessage(message);
		progDialog.show();
	}

	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	static class ViewHolder {
		ImageView iv_icon;
		TextView tv_title;
		TextView tv_message;
		TextView tv_reason;
		TextView tv_agree;
		Button btn_agree;
		TextView tv_refusal;

		public ViewHolder(View view) {
			iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_message = (TextView) view.findViewById(R.id.tv_message);
			tv_reason = (TextView) view.findViewById(R.id.tv_reason);
			tv_agree = (TextView) view.findViewById(R.id.tv_agree);
			btn_agree = (Button) view.findViewById(R.id.btn_agree);
			tv_refusal = (TextView) view.findViewById(R.id.tv_refusal);
		}
	}
}
