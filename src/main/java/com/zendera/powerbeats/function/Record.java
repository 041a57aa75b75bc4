/*
 * Builds a personal-records panel inside a LinearLayout passed in by the caller, then fills it
 * from a JSON string saved in SharedPreferences. The constructor inflates the layout and binds the
 * TextView fields first, because getRecordInfo writes into those fields. The distance,
 * longest-duration and fastest-speed entries are filled whenever a saved string exists. The
 * per-kilometre entry, and the 5 km, 10 km, half-marathon and marathon entries, are each filled
 * only when their gating key is present and not null.
 */
package com.zendera.powerbeats.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonRecord;
import com.zendera.powerbeats.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String.format calls pass no Locale, so the default locale decides the decimal separator in
 * the distance and speed texts.
 */
@SuppressLint("DefaultLocale")
public class Record {
	private Activity RecordContext;
	private View RecordView;
	private LinearLayout RecordLinear;
	
	private TextView 
	tv_record_date_zuiyuan,
	tv_record_zuiyuan_nub,
	tv_record_date_zuichang,
	tv_record_zuichang_nub,
	tv_record_date_zuikuai,
	tv_record_zuikuai_nub,
	tv_record_date_kmzuikuai,
	tv_record_kmzuikuai_nub,
	tv_record_date_5,
	tv_record_time_5_s,
	tv_record_time_5,
	tv_record_date_10,
	tv_record_time_10_s,
	tv_record_time_10,
	tv_record_date_banma,
	tv_record_time_banma_s,
	tv_record_time_banma,
	tv_record_date_quanma,
	tv_record_time_quanma_s,
	tv_record_time_quanma;
	
	/**
	 * This resource string goes between the hour count and the minutes/seconds part of a race
	 * time, and is used only when the hour part is nonzero.
	 */
	private String strTime;

	public Record(Activity recordContext, LinearLayout recordLinear) {
		RecordContext = recordContext;
		RecordLinear = recordLinear;
		// The views must be bound before getRecordInfo runs, or its setText calls would hit null
		// fields.
		addView();
		strTime = RecordContext.getResources().getString(R.string.yundong_shi);
		getRecordInfo();
	}

	/**
	 * 读取本地保存的运动记录并显示
	 */
	private void getRecordInfo() {
		// If nothing is saved under this key, str is null and every view keeps its layout default.
		SharedPreferences sp = RecordContext.getSharedPreferences(CommonRecord.RecordJsonDB, Context.MODE_PRIVATE);
		String str = sp.getString(CommonRecord.RecordStr, null);
		try {
			if(str != null){
				JSONObject json = new JSONObject(str);
				JSONObject strJson = json.getJSONObject("data");
				Log.e("", "--------------data="+strJson);
				String strZuiyuan = CommonM.getStrDate(strJson.getString("run_farest_time"));
				double zuiyuan = Double.parseDouble(strJson.getString("run_farest_distance"));
				tv_record_date_zuiyuan.setText(strZuiyuan);
				tv_record_zuiyuan_nub.setText(String.format("%.2f", zuiyuan));
				String strZuichang = CommonM.getStrDate(strJson.getString("run_longest_time"));
				double zuichang = Double.parseDouble(strJson.getString("run_longest_duration"));
				tv_record_date_zuichang.setText(strZuichang);
				Log.e("", "---------zuichang="+zuichang);
				// The longest duration is truncated to whole seconds and has no hour split, so
				// minutes can exceed 59; for example, 3725.6 becomes 3725, giving mm 62, ss 5 and
				// the text "62' 05''".
				int time = (int)zuichang;
				int mm = time/60;
				int ss = time%60;
				tv_record_zuichang_nub.setText(String.format("%02d' %02d''", mm, ss));
				String strZuikuai = CommonM.getStrDate(strJson.getString("run_fastest_time"));
				double zuikuai = Double.parseDouble(strJson.getString("run_fastest_speed"));
				tv_record_date_zuikuai.setText(strZuikuai);
				tv_record_zuikuai_nub.setText(String.format("%.1f", zuikuai));
				// isNull is true both for a missing key and for JSON null, so either case skips
				// this entry. The per-kilometre value is truncated to an int and shown without
				// formatting.
				if(!strJson.isNull("mile_fastest_time")){
					String strKMZuikuai = CommonM.getStrDate(strJson.getString("mile_fastest_time"));
					int kmzuikuai = (int) Double.parseDouble(strJson.getString("mile_fastest_duration"));
					tv_record_date_kmzuikuai.setText(strKMZuikuai);
					tv_record_kmzuikuai_nub.setText(kmzuikuai+"");
				}
				// The 5 km entry is gated on its total-time key, and then also requires that value
				// to be a non-empty string.
				if(!strJson.isNull("run_fastest_total_time_5")){
					String str5 = strJson.getString("run_fastest_total_time_5");
					if(str5 != null && !str5.equals("")){
						String date5 = CommonM.getStrDate(strJson.getString("run_fastest_time_5"));
						int time5 = (int) Double.parseDouble(strJson.getString("run_fastest_total_time_5"));
						// A zero total leaves both the 5 km date and time views unchanged.
						if(time5 != 0){
							tv_record_date_5.setText(date5);
							// The total in seconds is split into hours, minutes and seconds; for
							// example, 3725 gives hh 1, mm 2, ss 5, shown as "1" + strTime + "02'
							// 05''".
							int hh = time5/3600;
							mm = (time5%3600)/60;
							ss = (time5%3600)%60;
							if(hh != 0){
								tv_record_time_5.setText(hh+strTime+String.format("%02d' %02d''", mm, ss));
							} else {
								tv_record_time_5.setText(String.format("%02d' %02d''", mm, ss));
							}
						}
					}
				}
				// Unlike the 5 km case, the 10 km entry is gated on its date key, and that same
				// string is passed straight to getStrDate.
				if(!strJson.isNull("run_fastest_time_10")){
					String str10 = strJson.getString("run_fastest_time_10");
					Log.e("", "----------11str10="+str10);
					if(str10 != null && !str10.equals("")){
						String date10 = CommonM.getStrDate(str10);
						Log.e("", "----------str10="+str10+"----date10="+date10);
						int time10 = (int) Double.parseDouble(strJson.getString("run_fastest_total_time_10"));
						if(time10 != 0){
							tv_record_date_10.setText(date10);
							int hh = time10/3600;
							mm = (time10%3600)/60;
							ss = (time10%3600)%60;
							if(hh != 0){
								tv_record_time_10.setText(hh+strTime+String.format("%02d' %02d''", mm, ss));
							} else {
								tv_record_time_10.setText(String.format("%02d' %02d''", mm, ss));
							}
						}
					}
				}
				// The half marathon follows the 10 km pattern: it is gated on the date key and
				// skipped when the total is zero.
				if(!strJson.isNull("run_fastest_time_half_marathon")){
					String str21 = strJson.getString("run_fastest_time_half_marathon");
					if(str21 != null && !str21.equals("")){
						String date21 = CommonM.getStrDate(strJson.getString("run_fastest_time_half_marathon"));
						int time21 = (int) Double.parseDouble(strJson.getString("run_fastest_total_time_half_marathon"));
						if(time21 != 0){
							tv_record_date_banma.setText(date21);
							int hh = time21/3600;
							mm = (time21%3600)/60;
							ss = (time21%3600)%60;
							if(hh != 0){
								tv_record_time_banma.setText(hh+strTime+String.format("%02d' %02d''", mm, ss));
							} else {
								tv_record_time_banma.setText(String.format("%02d' %02d''", mm, ss));
							}
						}
					}
				}
				// The marathon uses the same gating and hour/minute/second split as the half
				// marathon.
				if(!strJson.isNull("run_fastest_time_marathon")){
					String str42 = strJson.getString("run_fastest_time_marathon");
					if(str42 != null && !str42.equals("")){
						String date42 = CommonM.getStrDate(strJson.getString("run_fastest_time_marathon"));
						int time42 = (int) Double.parseDouble(strJson.getString("run_fastest_total_time_marathon"));
						if(time42 != 0){
							tv_record_date_quanma.setText(date42);
							int hh = time42/3600;
							mm = (time42%3600)/60;
							ss = (time42%3600)%60;
							if(hh != 0){
								tv_record_time_quanma.setText(hh+strTime+String.format("%02d' %02d''", mm, ss));
							} else {
								tv_record_time_quanma.setText(String.format("%02d' %02d''", mm, ss));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Views already set before the failing key keep their new text, and the later ones
			// keep their defaults.
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载布局
	 */
	private void addView() {
		// Clearing the container first makes this panel replace whatever the container showed
		// before, instead of being stacked under it.
		RecordLinear.removeAllViews();
		RecordView = CommonM.setView(RecordContext, R.layout.record_s);
		RecordLinear.addView(RecordView);
		// The animation loaded from R.anim.alpha is attached to the container, not to the inflated
		// child.
		RecordLinear.setAnimation(AnimationUtils.loadAnimation(RecordContext, R.anim.alpha));
		// Every id must exist in record_s; a missing one leaves its field null, and a later
		// setText on that field would throw.
		tv_record_date_zuiyuan = (TextView)RecordView.findViewById(R.id.tv_record_date_zuiyuan);
		tv_record_zuiyuan_nub = (TextView)RecordView.findViewById(R.id.tv_record_zuiyuan_nub);
		tv_record_date_zuichang = (TextView)RecordView.findViewById(R.id.tv_record_date_zuichang);
		tv_record_zuichang_nub = (TextView)RecordView.findViewById(R.id.tv_record_zuichang_nub);
		tv_record_date_zuikuai = (TextView)RecordView.findViewById(R.id.tv_record_date_zuikuai);
		tv_record_zuikuai_nub = (TextView)RecordView.findViewById(R.id.tv_record_zuikuai_nub);
		tv_record_date_kmzuikuai = (TextView)RecordView.findViewById(R.id.tv_record_date_kmzuikuai);
		tv_record_kmzuikuai_nub = (TextView)RecordView.findViewById(R.id.tv_record_kmzuikuai_nub);
		tv_record_date_5 = (TextView)RecordView.findViewById(R.id.tv_record_date_5);
		tv_record_time_5 = (TextView)RecordView.findViewById(R.id.tv_record_time_5);
		tv_record_date_10 = (TextView)RecordView.findViewById(R.id.tv_record_date_10);
		tv_record_time_10 = (TextView)RecordView.findViewById(R.id.tv_record_time_10);
		tv_record_date_banma = (TextView)RecordView.findViewById(R.id.tv_record_date_banma);
		tv_record_time_banma = (TextView)RecordView.findViewById(R.id.tv_record_time_banma);
		tv_record_date_quanma = (TextView)RecordView.findViewById(R.id.tv_record_date_quanma);
		tv_record_time_quanma = (TextView)RecordView.findViewById(R.id.tv_record_time_quanma);
	}

}
