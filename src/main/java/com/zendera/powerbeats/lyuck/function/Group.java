/*
 * Fills a host LinearLayout with the user's group list and a search box, fetched from the server
 * on a background thread. The constructor inflates the layout, reads uid and token from the i_user
 * preferences and starts the request, whose response comes back to the handler as message 1. The
 * handler parses the JSON and splits groups into those the user owns and those joined. It saves
 * their ids to preferences under PLACE_GROUPS and builds a fully expanded list that cannot be
 * collapsed, whose children open a ranking screen. Typing in the search box filters that adapter.
 */
package com.zendera.powerbeats.lyuck.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.adapter.GroupListViewAdapter;
import com.zendera.powerbeats.lyuck.app.GroupRankedActivity;
import com.zendera.powerbeats.lyuck.bean.GroupBean;
import com.zendera.powerbeats.util.HttpUtil;
import com.zendera.powerbeats.util.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的群组
 */
public class Group implements View.OnClickListener {
	/**
	 * Preference key holding the comma-separated ids of every group in the last response the
	 * handler parsed, stored in the i_user preferences.
	 */
	public static final String PLACE_GROUPS = "place_groups";
	private View mView;
	private LoadingDialog progDialog;
	private List<String> mGroupTitles;
	private List<List<GroupBean>> mGroupBeans;
	private GroupListViewAdapter adapter;
	private String uid, token;
	private ExpandableListView elvGroups;
	private Activity mActivity;
	private LinearLayout mLinear, lin_group, lin_search;
	private EditText et_search;
	private ImageView iv_clear;
	private TextView tv_search;
	/**
	 * Set once the search box has been opened; nothing here resets it, so the open animation plays
	 * only on the first click.
	 */
	private boolean isOpenSearchBox = false;

	public Group(Activity activity, LinearLayout linear) {
		this.mActivity = activity;
		this.mLinear = linear;
		addView();

	}

	private void addView() {
		// The container is cleared first so this panel replaces whatever it showed.
		mLinear.removeAllViews();
		mView = CommonM.setView(mActivity, R.layout.group_start);
		elvGroups = (ExpandableListView) mView.findViewById(R.id.elv_groups);
		mLinear.addView(mView);
		// 添加动画
		mLinear.setAnimation(AnimationUtils.loadAnimation(mActivity,
				R.anim.alpha));
		lin_group = (LinearLayout) mView.findViewById(R.id.lin_group);
		et_search = (EditText) mView.findViewById(R.id.et_group_search);
		iv_clear = (ImageView) mView.findViewById(R.id.iv_group_clear);
		tv_search = (TextView) mView.findViewById(R.id.tv_group_search);
		lin_search = (LinearLayout) mView.findViewById(R.id.ll_group_search);
		lin_search.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"i_user", Context.MODE_PRIVATE);
		uid = preferences.getString("i_uid", "");
		token = preferences.getString("token", "");
		// uid and token must be read before GroupStart, since the request body is built from them.
		GroupStart();

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Before the first response arrives there is no adapter, so early typing neither
				// filters nor toggles the clear icon.
				if (adapter != null) {
					adapter.getFilter().filter(et_search.getText().toString()
							.trim());
					if (et_search.getText().toString().trim().length() > 0) {
						iv_clear.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					} else
						iv_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every message, including one whose body is null.
			dissmissProgressDialog();
			switch (msg.what) {
			case 1:

				try {
					if (msg.obj != null) {
						JSONObject result = new JSONObject(msg.obj.toString());
						Log.e("", "----群信息=" + result);
						// ret 0 is handled like an empty list: the placeholder layout is shown and
						// the list hidden. Any other value is parsed as a list of groups.
						if (result.getInt("ret") == 0) {
							lin_group.setVisibility(View.VISIBLE);
							elvGroups.setVisibility(View.GONE);
						} else {

							mGroupTitles = new ArrayList<String>();
							mGroupBeans = new ArrayList<List<GroupBean>>();
							List<GroupBean> childBeansManager = new ArrayList<GroupBean>();
							List<GroupBean> childBeansJoin = new ArrayList<GroupBean>();
							JSONArray data = result.getJSONArray("data");
							if (data == null
									|| (data != null && data.length() == 0)) {
								lin_group.setVisibility(View.VISIBLE);
								elvGroups.setVisibility(View.GONE);
							} else {
								lin_group.setVisibility(View.GONE);
								elvGroups.setVisibility(View.VISIBLE);
							}
							StringBuffer place_groups = new StringBuffer();
							for (int i = 0; i < data.length(); i++) {
								String groupid = data.optJSONObject(i)
										.getString("groupid");
								String groupname = data.optJSONObject(i)
										.getString("groupname");
								int affiliations_count = data.optJSONObject(i)
										.getInt("affiliations_count");
								String ownerid = data.optJSONObject(i)
										.getString("ownerid");
								String pic_path = "";
								String full_pic_path = "";
								if (!data.optJSONObject(i).isNull("pic_path")) {
									pic_path = data.optJSONObject(i).getString(
											"pic_path");
								}

								if (!data.optJSONObject(i).isNull(
										"full_pic_path")) {
									full_pic_path = data.optJSONObject(i)
											.getString("full_pic_path");
								}

								GroupBean currentgroup = new GroupBean(
										groupname, affiliations_count,
										true, pic_path, full_pic_path);
								currentgroup.setId(groupid);
								// Ownership decides the section: a group whose trimmed ownerid
								// equals the user's uid goes under managed groups, every other one
								// under joined groups.
								if (uid.equals(ownerid.trim())) {
									childBeansManager.add(currentgroup);
								} else {
									childBeansJoin.add(currentgroup);
								}
								// Each id is followed by a comma, so ids g1 and g2 become the
								// string "g1,g2," including a trailing comma.
								place_groups.append(groupid + ",");
							}

							final SharedPreferences.Editor editor = PowerbeatsApplication
									.getInstance().getApplicationContext()
									.getSharedPreferences("i_user",
											Context.MODE_PRIVATE).edit();
							editor.putString(PLACE_GROUPS,
									place_groups.toString());
							editor.commit();

							// A section is added only when it has members, so titles and bean
							// lists stay index-aligned. If the user owns g1 and joined g2 and g3,
							// titles are managed then joined, with beans [[g1],[g2,g3]]. If the
							// user owns none, the joined section is index 0.
							if (childBeansManager != null
									&& childBeansManager.size() > 0) {
								mGroupTitles.add(mActivity.getResources()
										.getString(R.string.i_management_groups));
								mGroupBeans.add(childBeansManager);
							}
							if (childBeansJoin != null
									&& childBeansJoin.size() > 0) {
								mGroupTitles.add(mActivity.getResources()
										.getString(R.string.i_join_groups));
								mGroupBeans.add(childBeansJoin);
							}
							adapter = new GroupListViewAdapter(mActivity,
									mGroupTitles, mGroupBeans, elvGroups);
							elvGroups.setAdapter(adapter);
							// Every section is expanded right after the adapter is set.
							for (int i = 0; i < adapter.getGroupCount(); i++)
								elvGroups.expandGroup(i);
							// 去掉默认的分组箭头
							elvGroups.setGroupIndicator(null);
							// 拦截分组点击，分组始终保持展开
							elvGroups
									.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
										@Override
										public boolean onGroupClick(
												ExpandableListView parent,
												View v, int groupPosition,
												long id) {
											return true;
										}
									});

							elvGroups
									.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
										@Override
										public boolean onChildClick(
												ExpandableListView parent,
												View v, int groupPosition,
												int childPosition, long id) {
											Intent intent = new Intent(
													mActivity,
													GroupRankedActivity.class);
											// The child's id is the groupid set on its bean,
											// passed to the ranking screen as group_id.
											intent.putExtra(
													"group_id",
													adapter.getChild(
															groupPosition,
															childPosition)
															.getId());
											mActivity.startActivity(intent);

											return false;
										}
									});
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	};

	public void GroupStart() {
		getMyGroupsFromServer();
	}

	private void getMyGroupsFromServer() {
		showProgressDialog("");
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", token);
			jsonObject.put("get_uid", uid);
			params.setBodyEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The body posted by the thread below is this string, which carries uid both as uid and as
		// get_uid, plus the token.
		final String strJson = jsonObject.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				Message mess = new Message();
				mess.obj = HttpUtil.SendRequest(CommonURL.get_join_group, strJson);
				// what 1 is the only case the handler parses. HttpUtil's result goes in obj, and
				// the handler skips parsing when obj is null.
				mess.what = 1;
				handler.sendMessage(mess);
				// 已排队的消息处理完就结束循环, 线程随之退出
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	private void showProgressDialog(String message) {
		// The loading dialog is created at most once, and not at all while the activity is
		// finishing.
		if (progDialog == null) {
			if (!mActivity.isFinishing()) {
				progDialog = new LoadingDialog(mActivity);
			}
		}

	}

	private void dissmissProgressDialog() {
		// Dismissing does nothing when the dialog was never created or is not showing.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_group_search:
		case R.id.iv_group_search:
		case R.id.tv_group_search:

			// Opening replaces the static label with the edit box, scaling it horizontally from
			// zero to full width over one second with its height unchanged.
			if (!isOpenSearchBox) {
				isOpenSearchBox = !isOpenSearchBox;
				ScaleAnimation sa = new ScaleAnimation(0f, 1f, 1f, 1f);
				sa.setDuration(1000);
				tv_search.setVisibility(View.GONE);
				et_search.setVisibility(View.VISIBLE);
				et_search.startAnimation(sa);
				et_search.setFocusable(true);
				iv_clear.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.iv_group_clear:
			// Clearing the text fires onTextChanged, which, once an adapter exists, re-filters
			// with an empty string and hides the clear icon.
			et_search.setText("");
			break;
		}
	}

}
