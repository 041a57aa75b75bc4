/*
 * Fragment showing one month of distance bars for the year and month in its "i_year" and "i_month"
 * arguments. CommonDBM.setMonth returns the Bar list for the "i_distance" column, and that list is
 * shared by the BarGraph and the click listener. A tap on a bar shows the walking and running
 * amounts and their shares in the labels and the read-only seek bar.
 */
package com.zendera.powerbeats.app;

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
 * 历史距离
 *
 */
public class HistoryDistance extends SherlockFragment {

	private static final String Tag = "HistoryDistance";
	private TextView histoy_walk_distance_km;// 保留三位小数
	private TextView histoy_run_distance_km;// 保留三位小数
	private TextView histoy_walk_distance;// walking占比
	private TextView histoy_run_distance;// running占比
	private ArrayList<Bar> points;
	private SeekBar seekBar2;//walking占比进度
	private View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		 v= inflater.inflate(R.layout.histoy_distance, container, false);
		
		histoy_walk_distance_km=(TextView) v.findViewById(R.id.histoy_walk_distance_km);
		histoy_run_distance_km=(TextView) v.findViewById(R.id.histoy_run_distance_km);
		histoy_walk_distance=(TextView) v.findViewById(R.id.histoy_walk_distance);
		histoy_run_distance=(TextView) v.findViewById(R.id.histoy_run_distance);
		seekBar2=(SeekBar)v.findViewById(R.id.seekBar2);
		seekBar2.setMax(100);
		// The seek bar only displays the walking share on a 0 to 100 scale, so user input is
		// disabled.
		seekBar2.setEnabled(false);
		
		String month=getArguments().getString("i_month");
		String year=getArguments().getString("i_year");
		Log.e("", month+"月数据-----------------");
    	points = new CommonDBM(getActivity()).setMonth(year, month,"i_distance");
      
		BarGraph g = (BarGraph) v.findViewById(R.id.distance_bargraph);
		
		g.setBars(points);
		g.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
			@Override
			public void onClick(int index) {
				// The graph reports the tapped position, which indexes the same points list handed
				// to setBars.
				Bar b= points.get(index);
				// A bar with no walking and no running is ignored, so all is never zero below.
				if(b.getStep()!=0||b.getRun()!=0){
					int all=b.getStep()+b.getRun();
					// Dividing by 1000 with three decimals turns e.g. 2250 into 2.250 before the
					// km text is appended.
					histoy_walk_distance_km.setText(String.format("%.3f",(Double.parseDouble(b.getStep()+"")/1000))+getResources().getString(R.string.km));
					histoy_run_distance_km.setText(String.format("%.3f",(Double.parseDouble(b.getRun()+"")/1000))+getResources().getString(R.string.km));
					// Each share is rounded on its own, e.g. step 1 and run 3 give all 4, so 25%
					// and 75%; the walking text becomes the seek bar progress.
					String walkPercent=String.format("%.0f",(Double.parseDouble(b.getStep()+"")/all*100));
					histoy_walk_distance.setText(walkPercent +"%");
					histoy_run_distance.setText(String.format("%.0f",(Double.parseDouble(b.getRun()+"")/all*100))+"%");
					seekBar2.setProgress(Integer.parseInt(walkPercent));
				}
			}
		});
		
		return v;
	}
}
