/*
 * Shows a fixed list of eight race entries and, when one is tapped, passes that entry's numeric
 * type on. The "tag" extra decides the title and what a tap does. With tag 1002 the type is sent
 * back to the calling activity as a result and this screen closes. With any other tag, the type is
 * sent to MatchSpeed_b in a new activity. initView must run before initListview because
 * initListview attaches the adapter to the ListView that initView looks up.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.bean.MatchBean;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class MatchSpeed_a extends Activity {
	private static final String Tag = "MatchSpeed_a";
	public static String RECORDITEMDATE = "RecordItemDate";
	/**
	 * Tag value for the ranking flow: sets the matchspeed title, and a tap opens MatchSpeed_b.
	 */
	public static final int TAG_MATCH_RUN_MOVEMENT = 1001;
	/**
	 * Tag value for the selection flow: sets the speed_history title, and a tap returns the chosen
	 * type as an activity result.
	 */
	public static final int TAG_MATCH_C_MOVEMENT = 1002;
	private ImageView back_imageview;
	private ListView match_listview;
	private MatchAdapter _adapter;
	private int tag;
	private TextView tv_title;
	/**
	 * The same list object is given to the adapter, so a row position taps straight into this list
	 * without any mapping.
	 */
	private List<MatchBean> matchlist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_speed);
		PowerbeatsApplication.addActivity("MatchSpeed_a", this);
		// When the extra is missing the value is -1, so the title keeps its layout text and taps
		// take the else branch that opens MatchSpeed_b.
		tag = this.getIntent().getIntExtra("tag", -1);
		initView();
		initListview();
	}

	/**
	 * 初始化UI视图
	 */
	private void initView() {
		tv_title = (TextView) this.findViewById(R.id.match_speed_title);
		//点击回退
		back_imageview = (ImageView) this.findViewById(R.id.imageView_back);
		back_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		match_listview = (ListView) this.findViewById(R.id.listview_match);
		match_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position can index matchlist directly because the ListView has no header
				// rows and its adapter holds this same list.
				int type = matchlist.get(position).getType();
				if (tag == TAG_MATCH_C_MOVEMENT) {
					Intent intent = new Intent(MatchSpeed_a.this,MatchSpeed_c.class);
					intent.putExtra("type",type);
					// RESULT_FIRST_USER is 1, so the result code is 101, and the caller must look
					// for that value in onActivityResult to read the "type" extra.
					setResult(RESULT_FIRST_USER + 100,intent);
					finish();
				}else 
				{
					System.out.println("position="+position);
					System.out.println("type="+type);
					Intent mIntent = new Intent();
					mIntent.putExtra("type", type);
					mIntent.setClass(MatchSpeed_a.this, MatchSpeed_b.class);
					startActivity(mIntent);
				}
				
				
			}
		});
		if (tag != -1) {
			switch (tag) {
			case TAG_MATCH_RUN_MOVEMENT:
				tv_title.setText(R.string.matchspeed);
				break;
			case TAG_MATCH_C_MOVEMENT:
				tv_title.setText(R.string.speed_history);
				break;

			default:
				break;
			}
		}
	}

	public void initListview() {
		matchlist = new ArrayList<MatchBean>();
		// type runs 1 to 8 in list order, but type_text is the label shown in the row and does not
		// always equal type; for example, type 4 shows "5" and type 7 shows a string resource.
		MatchBean mbean11 = new MatchBean();
		mbean11.setType(1);
		mbean11.setType_text("1");
		mbean11.setName(getString(R.string.match_speed_1));
		// The count text is a digit string joined to the match_speed_ren resource text.
		mbean11.setNumber_text("50"+getString(R.string.match_speed_ren));
		matchlist.add(mbean11);
		MatchBean mbean22 = new MatchBean();
		mbean22.setType(2);
		mbean22.setType_text("2");
		mbean22.setName(getString(R.string.match_speed_2));
		mbean22.setNumber_text("50"+getString(R.string.match_speed_ren));
		matchlist.add(mbean22);
		MatchBean mbean33 = new MatchBean();
		mbean33.setType(3);
		mbean33.setType_text("3");
		mbean33.setName(getString(R.string.match_speed_3));
		mbean33.setNumber_text("50"+getString(R.string.match_speed_ren));
		matchlist.add(mbean33);
		MatchBean mbean1 = new MatchBean();
		mbean1.setType(4);
		mbean1.setType_text("5");
		mbean1.setName(getString(R.string.match_speed_5));
		mbean1.setNumber_text("50"+getString(R.string.match_speed_ren));
		matchlist.add(mbean1);
		MatchBean mbean2 = new MatchBean();
		mbean2.setType(5);
		mbean2.setType_text("10");
		mbean2.setName(getString(R.string.match_speed_10));
		mbean2.setNumber_text("100"+getString(R.string.match_speed_ren));
		matchlist.add(mbean2);
		MatchBean mbean3 = new MatchBean();
		mbean3.setType(6);
		mbean3.setType_text("15");
		mbean3.setName(getString(R.string.match_speed_15));
		mbean3.setNumber_text("100"+getString(R.string.match_speed_ren));
		matchlist.add(mbean3);
		MatchBean mbean4 = new MatchBean();
		mbean4.setType(7);
		mbean4.setType_text(getString(R.string.match_speed_banma));
		mbean4.setName(getString(R.string.match_speed_banmasai));
		mbean4.setNumber_text("200"+getString(R.string.match_speed_ren));
		matchlist.add(mbean4);
		MatchBean mbean5 = new MatchBean();
		mbean5.setType(8);
		mbean5.setType_text(getString(R.string.match_speed_quanma));
		mbean5.setName(getString(R.string.match_speed_quanmasai));
		mbean5.setNumber_text("100"+getString(R.string.match_speed_ren));
		matchlist.add(mbean5);
		// The adapter keeps a reference to matchlist rather than a copy, so changes to the list
		// would show up after notifyDataSetChanged.
		_adapter = new MatchAdapter(this);
		_adapter.setList(matchlist);
		match_listview.setAdapter(_adapter);
	}
	/**
	 * Binds MatchBean rows to the match_speed_item layout, showing each row's type label, name and
	 * count text.
	 */
	class MatchAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater mInflater;
		private List<MatchBean> list;
		private ViewHolder holder;

		/**
		 * setList must be called before the adapter is attached, because getCount reads list and
		 * would throw on null.
		 */
		public void setList(List<MatchBean> list) {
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
			// The row id is simply the position, because the list has no stable ids of its own.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled convertView already holds its ViewHolder in its tag, so views are only
			// looked up once for each inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.match_speed_item, null);
				holder = new ViewHolder();
				holder.l_typetext = (TextView) convertView.findViewById(R.id.textView_type);
				holder.l_name = (TextView) convertView.findViewById(R.id.textView_name);
				holder.l_numbertext = (TextView) convertView.findViewById(R.id.textView_number);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MatchBean info = list.get(position);
			// For a null bean the recycled row keeps the texts it showed before.
			if (info != null) {
				holder.l_typetext.setText(info.getType_text());
				holder.l_name.setText(info.getName());
				holder.l_numbertext.setText(info.getNumber_text());
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView l_icon;
			TextView l_name;
			TextView l_typetext;
			TextView l_numbertext;

			 
		}
	}

	
}
