/*
 * Shows the ranking for one race type, passed in the "type" extra. Get_Rank_Thread runs on a
 * background thread and hands its response string to mhandler with what code 100. The handler
 * parses the JSON and sets the user's own rank and total time. It then builds one Match_b_Bean per
 * order_info entry and attaches the adapter. Tapping a row's add area opens MatchSpeed_c for that
 * user's result, carrying the race type, name and uid.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.Match_b_Bean;
import com.zendera.powerbeats.thread.Get_Rank_Thread;
import com.zendera.powerbeats.util.PkTypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MatchSpeed_b extends Activity {
	private static final String Tag = "MatchSpeed_b";
	private ImageView back_imageview;
	private ListView match_listview;
	private MatchAdapter _adapter;
	private TextView tv_ranking;
	private TextView tv_ranking_time;
	private TextView tv_title;
	private List<Match_b_Bean> matchlist = null;
	// The extra's default is also 1, so a launch without "type" shows the ranking for type 1.
	private int matchtype = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_speed_b);
		PowerbeatsApplication.addActivity("MatchSpeed_b", this);
		matchtype = this.getIntent().getIntExtra("type", 1);
		initView();
	}

	/**
	 * 初始化UI视图
	 */
	private void initView() {
		tv_title = (TextView) this.findViewById(R.id.match_b_title);
		tv_ranking = (TextView) this.findViewById(R.id.match_parent_ranking);
		tv_ranking_time = (TextView) this.findViewById(R.id.match_parent_ranking_time);
		
		//点击回退
		back_imageview = (ImageView) this.findViewById(R.id.imageView_back);
		back_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		match_listview = (ListView) this.findViewById(R.id.listview_match);

		matchlist = new ArrayList<Match_b_Bean>();
		// The type is turned into a string because PkTypeUtil.getNumberType takes it as a string
		// key.
		tv_title.setText(PkTypeUtil.getNumberType(this, matchtype + ""));
		// mhandler is a field initializer, so it is already set by the time onCreate runs. The
		// thread is given 100 as the message code that handleMessage checks for.
		new Thread(new Get_Rank_Thread(MatchSpeed_b.this, mhandler, 100, matchtype)).start();
	}

	// Splits a count of seconds into zero-padded hours, minutes and seconds. For example, 3725
	// gives 1 hour, (3725-3600)/60 = 2 minutes and 3725-3600-120 = 5 seconds, so "01:02:05". Hours
	// above 99 print with more digits.
	protected String getSumTime(int time) {
		int t_hour = time / 3600;
		int t_minute = (time - t_hour * 60 * 60) / 60;
		int t_second = time - t_hour * 60 * 60 - t_minute * 60;
		return String.format("%02d:%02d:%02d", t_hour, t_minute, t_second);
	}
	
	// 处理返回的排名信息
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			String responseText = msg.obj.toString();
			// An empty response is ignored, so the ranking views keep their layout text.
			if (TextUtils.isEmpty(responseText)) {
				return;
			}
			if (msg.what == 100) {
				try {
					JSONObject json = new JSONObject(responseText);
					Log.e("", "pk====" + json);
					int ret = json.getInt("ret");
					// Any ret other than 1 leaves the screen unchanged.
					if (ret == 1) {
						int numRanking = 0;
						// isNull is true both when a key is absent and when it holds JSON null, so
						// a missing myinfo or myrank leaves the rank at 0.
						if (!(json.getJSONObject("data").isNull("myinfo")
								|| json.getJSONObject("data").getJSONObject("myinfo")
										.isNull("myrank"))) {
							numRanking = json.getJSONObject("data")
									.getJSONObject("myinfo").getInt("myrank");
						}
						tv_ranking.setText(numRanking + " ");
						// If myinfo, myresult or total_time is missing or null, the time view is
						// left as it is.
						if (!(json.getJSONObject("data").isNull("myinfo")
								|| json.getJSONObject("data")
										.getJSONObject("myinfo").isNull(
												"myresult") || json.getJSONObject("data")
								.getJSONObject("myinfo").getJSONObject("myresult")
								.isNull("total_time"))) {
							tv_ranking_time
									.setText(getSumTime(json.getJSONObject("data")
											.getJSONObject("myinfo")
											.getJSONObject("myresult")
											.getInt("total_time")));
						}

						int total_rows = json.getJSONObject("data").getInt(
								"total_rows");
						// A total_rows of 0 skips the list, so no adapter is attached and the list
						// stays empty.
						if (total_rows > 0) {
							JSONArray arr = json.getJSONObject("data")
									.getJSONArray("order_info");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject jobj = arr.getJSONObject(i);
								String uname = "";
								// A missing username is caught here, so that row is still added
								// with an empty name.
								try {
									uname = jobj.getString("username");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A missing uid or total_time throws into the outer catch. That
								// ends the loop and skips attaching the adapter, although earlier
								// rows stay in matchlist.
								String uid = jobj.getString("uid");
								int total_time = jobj.getInt("total_time");
								String total_time_str = getSumTime(total_time);
								Match_b_Bean mbean = new Match_b_Bean();
								// The displayed rank is the 1-based position in order_info, not a
								// value read from the server row.
								mbean.setIndex(i + 1);
								mbean.setName(uname);
								mbean.setUid(uid);
								mbean.setTime_take(total_time_str);
								matchlist.add(mbean);
							}
							// The adapter is built only after all rows are appended, and it shares
							// matchlist with the click listener below.
							_adapter = new MatchAdapter(MatchSpeed_b.this);
							_adapter.setList(matchlist);
							match_listview.setAdapter(_adapter);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	class MatchAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater mInflater;
		private List<Match_b_Bean> list;
		private ViewHolder holder;

		public void setList(List<Match_b_Bean> list) {
			this.list = list;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public MatchAdapter(Context c) {
			context = c;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.match_speed_b_item,
						null);
				holder = new ViewHolder();
				holder.l_l_index =  (LinearLayout) convertView.findViewById(R.id.linearLayout_index);
				holder.l_index = (TextView) convertView.findViewById(R.id.textView_index);
				holder.l_name = (TextView) convertView.findViewById(R.id.textView_name);
				holder.l_time_s = (TextView) convertView.findViewById(R.id.textView_time);
				holder.l_add = (LinearLayout) convertView.findViewById(R.id.linearLayout_add);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Match_b_Bean info = list.get(position);
			if (info != null) {
				// The top three ranks get the bg_circle background with black text. Because rows
				// are recycled, the else branch must reset both the background and the text colour
				// for every other rank.
				if (info.getIndex()==1||info.getIndex()==2||info.getIndex()==3) {
					holder.l_l_index.setBackgroundResource(R.drawable.bg_circle);
					holder.l_index.setTextColor(Color.BLACK);
				}else
				{
					holder.l_l_index.setBackgroundResource(R.drawable.bg_tmmm);
					holder.l_index.setTextColor(Color.WHITE);
				}
				holder.l_index.setText(String.valueOf(info.getIndex()));
				holder.l_name.setText(info.getName());
				holder.l_time_s.setText(info.getTime_take());
				// The tag and the listener are set again on each bind, so a recycled row always
				// carries its current position.
				holder.l_add.setTag("ll_add_"+position);
				holder.l_add.setOnClickListener(new lvViewListener(position));
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView l_icon;
			LinearLayout l_l_index;
			TextView l_index;
			TextView l_name;
			TextView l_time_s;//移动时间
			LinearLayout l_add;
		}

		// 打开所选用户的成绩详情
		class lvViewListener implements View.OnClickListener {
			private int position;

			lvViewListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				Log.i("nt", "button delete clicked");
				Log.i("nt", "position:" + position);

				Log.i("nt", "v.getId():" + v.getId());
				Log.i("nt", "holder.l_editamount.getId():"
						+ holder.l_add.getId());

				Log.i("nt", "v.getTag():" + v.getTag());
				String vtag = v.getTag().toString();
				// The tag was set to "ll_add_" plus the same position during the same bind, so for
				// a row bound by getView this check matches.
				if (vtag.equals("ll_add_" + String.valueOf(position))) {
					Match_b_Bean b = matchlist.get(position);
					Intent mIntent = new Intent();
					// TAG_SELECTGAME_MOVEMENT tells MatchSpeed_c which mode to open in, and the
					// type, name and uid identify the race and the user whose result is shown.
					mIntent.putExtra("tag", MatchSpeed_c.TAG_SELECTGAME_MOVEMENT);
					mIntent.putExtra("type", matchtype);
					mIntent.putExtra("name", b.getName());
					mIntent.putExtra("uid", b.getUid());
					mIntent.setClass(MatchSpeed_b.this, MatchSpeed_c.class);
					startActivity(mIntent);
				}
			}
		}
	}
}
