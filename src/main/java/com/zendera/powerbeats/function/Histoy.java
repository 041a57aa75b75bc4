/*
 * Shows a month-by-month history screen inside a given LinearLayout, with three swipeable tabs
 * driven by the ActionBar and a ViewPager. The constructor stores its collaborators and calls
 * addView, which inflates the layout, looks up the pager, starts at the current month and builds
 * the tabs. The month and year fields are the shared state: the next and back buttons step them,
 * refresh the label and call iniVariable, which creates fresh calories, steps and distance
 * fragments carrying month and year and attaches them through a new pager adapter.
 */
package com.zendera.powerbeats.function;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.adapter.FragmentHistoryPagerAdapter;
import com.zendera.powerbeats.app.HistoryCalories;
import com.zendera.powerbeats.app.HistoryDistance;
import com.zendera.powerbeats.app.HistoryStep;
import com.zendera.powerbeats.app.R;

import java.util.Calendar;

public class Histoy implements RadioGroup.OnCheckedChangeListener {
	private Activity HistoyContext;
	private LinearLayout HistoyLinear;
	private View HistoyView;
	private TextView history_start_date_txt;
	/**
	 * Month is 1-based, from 1 to 12, and together with year it is the state that both arrow
	 * buttons change and that iniVariable hands to the fragments.
	 */
	int month, year;
	private FrameLayout histoy_top_frame;
	private ViewPager mViewPager;
	private ActionBar bar;
	private FragmentManager fragManager;
	public Histoy(Activity RecordContext, LinearLayout _Linear, ActionBar _bar, FragmentManager FragmentMan) {
		bar=_bar;
		fragManager=FragmentMan;
		HistoyContext = RecordContext;
		HistoyLinear = _Linear;
		addView();
	}

	// 加载控件
	private void addView() {
		// Clearing first makes this screen replace whatever the container held, so building it
		// again does not stack a second layout.
		HistoyLinear.removeAllViews();
		HistoyView = CommonM.setView(HistoyContext, R.layout.history_start);
		HistoyLinear.addView(HistoyView);
		HistoyLinear.setAnimation(AnimationUtils.loadAnimation(HistoyContext, R.anim.alpha));
		// The order matters: iniController finds mViewPager, HistoyStart sets month and year, and
		// only then can iniVariable build fragments; run earlier, iniVariable would pass month 0
		// and year 0.
		iniController();
		HistoyStart();
		iniVariable();
		mViewPager.setCurrentItem(0);
		
	}

	// View Function Start
	// HISTOT VIEW
	public void HistoyStart() {
		// Calendar.MONTH is zero-based, hence the +1: January reads 0 and is stored as 1.
		month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		year = Calendar.getInstance().get(Calendar.YEAR);
		history_start_date_txt = (TextView) HistoyView
				.findViewById(R.id.history_start_date_txt);
		ImageButton history_start_date_next = (ImageButton) HistoyView
				.findViewById(R.id.history_start_date_next);
		ImageButton history_start_date_back = (ImageButton) HistoyView
				.findViewById(R.id.history_start_date_back);
		history_start_date_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The month is stepped first so that the label and the rebuilt fragments both show
				// the new value.
				nextMonth();
				history_start_date_txt.setText(monthText());
				//UPDATA FOR FRAGMENT
				iniVariable();
			}

		});
		history_start_date_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousMonth();
				history_start_date_txt.setText(monthText());
				//UPDATA FOR FRAGMENT
				iniVariable();
			}
		});

		history_start_date_txt.setText(monthText());
	}

	// 进入下一个月
	public void nextMonth() {
		// Rolls over the year: from month 12 the next is month 1 of year + 1, while from month 5
		// it is simply 6.
		if (month + 1 == 13) {
			year = year + 1;
			month = 1;
		} else {
			month = month + 1;
		}
	}

	// 返回上一个月
	public void previousMonth() {
		// Mirror of nextMonth: from month 1 the previous is month 12 of year - 1.
		if (month - 1 == 0) {
			year = year - 1;
			month = 12;
		} else {
			month = month - 1;
		}
	}
	
	public String monthText(){
		// Joins year, the year resource text, month and the month resource text; month is not
		// zero-padded, so March gives 3 rather than 03.
		return String.valueOf(year)+HistoyContext.getResources().getString(R.string.year)+month+HistoyContext.getResources().getString(R.string.month);
	}

	private void iniController() {
		histoy_top_frame = (FrameLayout) HistoyView.findViewById(R.id.histoy_top_frame);
		int[] location = new int[2];
		// The on-screen position is read and only logged; nothing else uses x or y.
		histoy_top_frame.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		Log.e("","x:"+ x+"y:" + y);
		mViewPager = (ViewPager) HistoyView.findViewById(R.id.pager);
		// Fixed pixel size of 1000 by 1600, whatever the screen's size or density.
		mViewPager.setLayoutParams(new FrameLayout.LayoutParams(1000, 1600));
	}

	private void iniVariable() {
		// One Bundle instance is shared by all three fragments, with month and year stored as
		// strings under i_month and i_year.
		Bundle b=new Bundle();
		b.putString("i_month", month+"");
		b.putString("i_year", year+"");
		HistoryCalories fragmentCalories= new HistoryCalories();
		fragmentCalories.setArguments(b);
		HistoryDistance fragmentDistance=new HistoryDistance();
		fragmentDistance.setArguments(b);
		HistoryStep fragmentStep=new HistoryStep();
		fragmentStep.setArguments(b);
        // A new adapter is made on every call, so each month change rebuilds the tabs with fresh
        // fragments built from the current month and year.
        FragmentHistoryPagerAdapter mTabsAdapter = new FragmentHistoryPagerAdapter(HistoyContext, mViewPager, bar,fragManager);
		// Tab order, and so page index, is calories 0, steps 1, distance 2, which differs from the
		// order the fragments are created above.
		mTabsAdapter.addTab(bar.newTab(), HistoryCalories.class,null,fragmentCalories);
		mTabsAdapter.addTab(bar.newTab(), HistoryStep.class,null,fragmentStep);
		mTabsAdapter.addTab(bar.newTab(), HistoryDistance.class,null,fragmentDistance);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener()); 
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) { 
	}

	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Positions 0 to 3 only log; position 4 sends the pager back to page 3.
			if(position==0){
				Log.e("","00000000000000000000000");
			}else if(position==1){
				Log.e("","11111111111111111111111");
			}else if(position==2){
				Log.e("","22222222222222222222222");
			}else if(position==3){
				Log.e("","33333333333333333333333");
			}else if(position==4){

				mViewPager.setCurrentItem(3);
			}
		}

	} 
}
