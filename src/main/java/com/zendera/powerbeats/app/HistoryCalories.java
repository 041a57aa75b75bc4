/*
 * Fragment showing one month of calorie bars for the year and month passed in its "i_year" and
 * "i_month" arguments. CommonDBM.setMonth builds the Bar list from the "i_calories" column, and
 * the same list feeds both the BarGraph and its click listener. Tapping a bar fills the walking
 * and running labels and the read-only seek bar with that bar's split.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.zendera.powerbeats.db.CommonDBM;

import java.util.ArrayList;

/**
 * 历史卡路里
 *
 */
@SuppressLint("DefaultLocale") public class HistoryCalories extends SherlockFragment {

	private static final String Tag = "HistoryCalories";
	private TextView histoy_walk_cal_km;//walking保留三位小数
	private TextView histoy_run_cal_km;//running保留三位小数
	private TextView histoy_walk_cal;//walking占比
	private TextView histoy_run_cal;//running占比
	private ArrayList<Bar> points;
	private SeekBar seekBar1;//walking占比进度
	private View v;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		v = inflater.inflate(R.layout.histoy_calories, container, false);
		histoy_walk_cal_km=(TextView) v.findViewById(R.id.histoy_walk_cal_km);
		histoy_run_cal_km=(TextView) v.findViewById(R.id.histoy_run_cal_km);
		histoy_walk_cal=(TextView) v.findViewById(R.id.histoy_walk_cal);
		histoy_run_cal=(TextView) v.findViewById(R.id.histoy_run_cal);
		seekBar1=(SeekBar)v.findViewById(R.id.seekBar1);
		seekBar1.setMax(100);
		// Display only: the bar shows the walking share from 0 to 100 and the user cannot drag it.
		seekBar1.setEnabled(false);
		
		String month=getArguments().getString("i_month");
		String year=getArguments().getString("i_year");
		Log.e("", month+"月数据-----------------");
		
    	points = new CommonDBM(getActivity()).setMonth(year, month,"i_calories");    
		BarGraph g = (BarGraph) v.findViewById(R.id.calories_bargraph);
		
		g.setBars(points);
		g.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
			@SuppressLint("DefaultLocale") @Override
			public void onClick(int index) {
				// index is a position in points, the same list given to setBars.
				Bar b= points.get(index);
			
				// Bars with both values zero are skipped, which also keeps all from being zero in
				// the divisions below.
				if(b.getStep()!=0||b.getRun()!=0){
					int all=b.getStep()+b.getRun();
					// Values are divided by 1000 and shown with three decimals, e.g. 1500 shows as
					// 1.500 followed by the km text.
					histoy_walk_cal_km.setText(String.format("%.3f",(Double.parseDouble(b.getStep()+"")/1000))+getResources().getString(R.string.km));
					histoy_run_cal_km.setText(String.format("%.3f",(Double.parseDouble(b.getRun()+"")/1000))+getResources().getString(R.string.km));
					// Shares are rounded to whole numbers, e.g. step 1500 and run 500 give all
					// 2000, so 75% walking and 25% running; the walking text is parsed back to an
					// int for the seek bar.
					String walkPercent=String.format("%.0f",(Double.parseDouble(b.getStep()+"")/all*100));
					histoy_walk_cal.setText(walkPercent +"%");
					histoy_run_cal.setText(String.format("%.0f",(Double.parseDouble(b.getRun()+"")/all*100))+"%");
					seekBar1.setProgress(Integer.parseInt(walkPercent));
				}
				
			}
		});
		
		return v;
	}
}
