/*
 * Fills a given LinearLayout with a list of race options and opens a detail activity for the one
 * tapped. The constructor inflates the layout and sets the row tap handler, but the list stays
 * empty until RecordStart builds the five MatchBean entries and binds them through the inner
 * MatchAdapter. A tap reads the tapped entry's type code and starts MatchSpeed_b with it as an
 * extra, so RecordStart must have run before there are rows to tap.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.MatchSpeed_b;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.MatchBean;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class MatchSpeed implements View.OnClickListener {
	public static String RECORDITEMDATE = "RecordItemDate";
	private Activity matchspeedContext;
	private LinearLayout matchspeedLinear;
	private View matchspeedView;
	private ListView match_listview;
	/**
	 * Stays null until RecordStart runs; row taps index into it by list position.
	 */
	private List<MatchBean> matchlist=null;
	private MatchAdapter _adapter;

	public MatchSpeed(Activity RecordContext, LinearLayout _Linear) {
		matchspeedContext = RecordContext;
		matchspeedLinear = _Linear;
		addView();
	}
  
	// 加载控件
	private void addView() {
		// Clearing first makes this screen replace whatever the container held rather than
		// stacking beside it.
		matchspeedLinear.removeAllViews();
		matchspeedView = CommonM.setView(matchspeedContext, R.layout.match_speed);
		matchspeedLinear.addView(matchspeedView);
		matchspeedLinear.setAnimation(AnimationUtils.loadAnimation(matchspeedContext, R.anim.alpha));
		match_listview=(ListView) matchspeedView.findViewById(R.id.listview_match);
		match_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The position is used as an index into matchlist, the same list RecordStart hands
				// to the adapter, so a tapped row maps to the bean it displays.
				int type=matchlist.get(position).getType();
				System.out.println("position="+position);
				System.out.println("type="+type);
				// The opened activity gets only the bean's type code, as the int extra type; none
				// of the row's text is passed.
				Intent mIntent = new Intent();  
				mIntent.putExtra("type", type);  
				mIntent.setClass(matchspeedContext,MatchSpeed_b.class);  
				// 启动该Activity  
				matchspeedContext.startActivity(mIntent);
			}
		});

	}

	public void RecordStart() {
		// Builds five fixed entries with type codes 4 to 8; calling again discards the old list
		// and adapter and binds new ones.
		matchlist=new ArrayList<MatchBean>();
		MatchBean mbean1=new MatchBean();
		mbean1.setType(4);// 比赛类型码与 PkTypeUtil、运动页一致: 1..8 = 1,2,3,5,10,15,21,42公里
		mbean1.setType_text("5");
		mbean1.setName(matchspeedContext.getString(R.string.match_speed_5));
		// The count is an int concatenated with a string resource, so the row shows 50 followed by
		// the match_speed_ren text.
		mbean1.setNumber_text(50+matchspeedContext.getString(R.string.match_speed_ren));
		matchlist.add(mbean1);
		MatchBean mbean2=new MatchBean();
		mbean2.setType(5);
		mbean2.setType_text("10");
		mbean2.setName(matchspeedContext.getString(R.string.match_speed_10));
		mbean2.setNumber_text(100+matchspeedContext.getString(R.string.match_speed_ren));
		matchlist.add(mbean2);
		MatchBean mbean3=new MatchBean();
		mbean3.setType(6);
		mbean3.setType_text("15");
		mbean3.setName(matchspeedContext.getString(R.string.match_speed_15));
		mbean3.setNumber_text(100+matchspeedContext.getString(R.string.match_speed_ren));
		matchlist.add(mbean3);
		MatchBean mbean4=new MatchBean();
		mbean4.setType(7);
		// For the last two entries the short label comes from a string resource instead of a
		// number literal.
		mbean4.setType_text(matchspeedContext.getString(R.string.match_speed_banma));
		mbean4.setName(matchspeedContext.getString(R.string.match_speed_banmasai));
		mbean4.setNumber_text(200+matchspeedContext.getString(R.string.match_speed_ren));
		matchlist.add(mbean4);
		MatchBean mbean5=new MatchBean();
		mbean5.setType(8);
		mbean5.setType_text(matchspeedContext.getString(R.string.match_speed_quanma));
		mbean5.setName(matchspeedContext.getString(R.string.match_speed_quanmasai));
		mbean5.setNumber_text(100+matchspeedContext.getString(R.string.match_speed_ren));
		matchlist.add(mbean5);
		_adapter = new MatchAdapter(matchspeedContext);
		// setList has to come before setAdapter, because getCount reads list.size() and would fail
		// while list is still null.
		_adapter.setList(matchlist);
		match_listview.setAdapter(_adapter);
	}
	
	class MatchAdapter extends BaseAdapter {
		private List<MatchBean> list;  
		private LayoutInflater mInflater;
		/**
		 * Although a field, holder is reassigned on every getView call, so it only ever refers to
		 * the row currently being bound.
		 */
		private ViewHolder holder;
		private Context context;
		public MatchAdapter(Context c) { 
			  this.context = c;  
		        mInflater = (LayoutInflater) context  
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}
		/**
		 * Keeps the caller's list reference rather than a copy, and fetches the inflater again.
		 */
		public void setList(List<MatchBean> list) { 
		        this.list = list;  
		        mInflater = (LayoutInflater) context  
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		    }
		@Override
		public int getCount() { 
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The row id is simply its position.
			return pos;
		} 
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and their three text views cached in a ViewHolder set as
			// the row tag; recycled rows reuse that tag and skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.match_speed_item, null);
				// 初始化界面
				holder = new ViewHolder();
				holder.l_typetext = (TextView) convertView.findViewById(R.id.textView_type);
				holder.l_name = (TextView) convertView.findViewById(R.id.textView_name);
				holder.l_numbertext = (TextView) convertView.findViewById(R.id.textView_number);
				convertView.setTag(holder);
			} else {
				// 获得缓存中的数据，不用重新初始化
				holder = (ViewHolder) convertView.getTag();
			}
			
			MatchBean info = list.get(position);
			// A null entry leaves the row's views as they were, so a recycled row would keep the
			// text of the row it last showed.
			if (info != null) {
				// 将数据绑定到UI
				holder.l_typetext.setText(info.getType_text());
				holder.l_name.setText(info.getName());
				holder.l_numbertext.setText(info.getNumber_text());
			}
			return convertView;
		}

		/**
		 * Holds a row's views between getView calls through the row's tag.
		 */
		private class ViewHolder {
			ImageView l_icon;
			TextView l_name;
			TextView l_typetext;
			TextView l_numbertext;
		}
	}
	  
	@Override
	public void onClick(View v) {
		matchlist=new ArrayList<MatchBean>();
		v.getId();
	}
}
