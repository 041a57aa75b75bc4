/*
 * Shows the current chat user's stored invite messages in a list inside a host LinearLayout, and a
 * long press deletes one. The constructor only builds the view. MsgStart must be called to load
 * data: it opens the local database and queries it on a background thread, then sets the adapter
 * and dismisses the dialog on the UI thread. Long-press deletion uses the database handle and the
 * list set by that load.
 */
package com.zendera.powerbeats.lyuck.function;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.adapter.InviteMessageAdapter;
import com.zendera.powerbeats.lyuck.bean.InviteMessage;
import com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener;
import com.zendera.powerbeats.util.LoadingDialog;

import java.util.List;

/**
 *  消息
 */
public class Msg {
	private ListView lv_msgs;

	private View mView;
	private LoadingDialog progDialog;
	private Activity mActivity;
	private LinearLayout mLinear;
	private InviteMessageAdapter adapter;
	private DbUtils db;
	/**
	 * Stays null until a load sets it.
	 */
	List<InviteMessage> msgs = null;
	public Msg(Activity activity, LinearLayout linear) {
		this.mActivity = activity;
		this.mLinear = linear;
		addView();
	}

	private void addView() {
		mLinear.removeAllViews();
		mView = CommonM.setView(mActivity, R.layout.message_start);
		lv_msgs = (ListView) mView.findViewById(R.id.lv_msgs);
		mLinear.addView(mView);
		//添加动画
		mLinear.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.alpha));
		
		
		lv_msgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(msgs != null && msgs.size() >0){
					try {
						// Deleting the row and then removing the same position from the list keeps
						// the database and the adapter's data in step.
						db.delete(msgs.get(position));
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				msgs.remove(position);
				adapter.setChangedData(msgs);
				return false;
			}
			
		});
	}

	public void MsgStart() {
		getMessagesFromDb();
	}

	private void getMessagesFromDb() {
		showProgressDialog("");
		new Thread(new Runnable() {
			@Override
			public void run() {

				db = DbUtils.create(PowerbeatsApplication.getInstance().getApplicationContext(), MyGroupChangeListener.DATABASE_NAME);
				try {
					// orderBy with true sorts by id descending, and limit 10 with offset 0 keeps
					// the first ten rows, so at most ten messages for the current chat user are
					// shown.
					msgs = db.findAll(Selector.from(InviteMessage.class).where("uid","=",EMChatManager.getInstance().getCurrentUser()).orderBy("id", true).limit(10).offset(0));
				} catch (DbException e) {
					e.printStackTrace();
				}
				
				// Adapter and list changes are posted to the UI thread because this code runs on
				// the worker thread.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter = new InviteMessageAdapter(mActivity, msgs);
						lv_msgs.setAdapter(adapter);
						dissmissProgressDialog();
					}
				});
			}
		}).start();
	}

	private void showProgressDialog(String message) {
		if (progDialog == null) {
			progDialog = new LoadingDialog(mActivity);
		}
	}

	private void dissmissProgressDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}
}
