/*
 * Shows one statistics entry passed in through Intent extras: date, distance, minutes, calories
 * and speed, plus a bar comparing walking and running distance when both are given. onCreate sets
 * an untitled layout, installs a crash reporter, then calls addwidget, which needs the layout
 * inflated before it looks up views. onClick closes the screen.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.function.Statistical;
import com.zendera.powerbeats.ui.MyLineView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * String.format here uses the default locale, so the decimal separator follows device settings.
 */
@SuppressLint("DefaultLocale")
public class StatisticalItemActivity extends Activity {
	/**
	 * Container that receives the MyLineView bar drawn from the walking and running distances.
	 */
	private LinearLayout lin_length;
	private static final String Tag = "RecordItemActivity";
	private TextView statistical_item_date;
	private TextView statistical_item_km;
	private TextView statistical_item_minutes;
	private TextView statistical_item_cal;
	private TextView statistical_item_speed;

	private TextView tv_walking_distance;
	private TextView tv_run_distance;

	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.statistical_item);
		// Replaces the process-wide handler each time this activity is created, so an uncaught
		// exception on any thread ends here: the stack trace, SDK level and device model go into
		// an email draft sent through ACTION_SENDTO.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String verCode = Build.VERSION.SDK_INT + "\n";
				String model = Build.MODEL + "\n";
				String errorReport = sw.toString();
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug@crashreports.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is " + verCode + "Model is " + model + errorReport);
				// The finally block runs the earlier handler even if startActivity throws, so the
				// crash is not swallowed.
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		// Must follow setContentView, since addwidget looks up views in that layout.
		addwidget();
	}

	public void addwidget() {
		Intent intent = getIntent();
		String STATISTICAL_ITEM_DATE = intent.getStringExtra(Statistical.STATISTICAL_ITEM_DATE);
		String STATISTICAL_ITEM_KM = intent.getStringExtra(Statistical.STATISTICAL_ITEM_KM);
		String STATISTICAL_ITEM_MINUTES = intent.getStringExtra(Statistical.STATISTICAL_ITEM_MINUTES);
		String STATISTICAL_ITEM_CAL = intent.getStringExtra(Statistical.STATISTICAL_ITEM_CAL);
		String STATISTICAL_ITEM_SPEED = intent.getStringExtra(Statistical.STATISTICAL_ITEM_SPEED);
		String STATISTICAL_ITEM_WALKING_DISTANCE = intent.getStringExtra(Statistical.STATISTICAL_ITEM_WALKING_DISTANCE);
		String STATISTICAL_ITEM_RUN_DISTANCE = intent.getStringExtra(Statistical.STATISTICAL_ITEM_RUN_DISTANCE);

		statistical_item_date = (TextView) this.findViewById(R.id.statistical_item_date);
		statistical_item_km = (TextView) this.findViewById(R.id.statistical_item_km);
		statistical_item_minutes = (TextView) this.findViewById(R.id.statistical_item_minutes);
		statistical_item_cal = (TextView) this.findViewById(R.id.statistical_item_cal);
		statistical_item_speed = (TextView) this.findViewById(R.id.statistical_item_speed);
		tv_walking_distance = (TextView) this.findViewById(R.id.walking_distance);
		tv_run_distance = (TextView) this.findViewById(R.id.run_distance);

		statistical_item_date.setText(STATISTICAL_ITEM_DATE);// 日期时间设置
		lin_length = (LinearLayout) this.findViewById(R.id.statistical_item_length);
		// The km extra is divided by 1000 and shown with two decimals, e.g. "1234" gives 1.234 and
		// displays "1.23"; the km and speed extras must be present and numeric or parseDouble
		// throws.
		double kms = Double.parseDouble(STATISTICAL_ITEM_KM) / 1000;
		String km = String.format("%.2f", kms);
		statistical_item_km.setText(km);// 公里设置
		statistical_item_minutes.setText(STATISTICAL_ITEM_MINUTES);// 分钟设置
		statistical_item_cal.setText(STATISTICAL_ITEM_CAL);// 大卡设置
		String cal = String.format("%.2f", Double.parseDouble(STATISTICAL_ITEM_SPEED));
		statistical_item_speed.setText(cal);// 速度设置
		// 绘制的走和跑的距离;所占的比例;
		if (STATISTICAL_ITEM_WALKING_DISTANCE != null && !"".equals(STATISTICAL_ITEM_WALKING_DISTANCE)) {

			int walint = Integer.parseInt(STATISTICAL_ITEM_WALKING_DISTANCE);
			if (STATISTICAL_ITEM_RUN_DISTANCE != null && !"".equals(STATISTICAL_ITEM_RUN_DISTANCE)) {
				int runint = Integer.parseInt(STATISTICAL_ITEM_RUN_DISTANCE);
				lin_length.addView(new MyLineView(this, walint, runint));
				// Float division turns e.g. 1500 into "1.5", followed by the unit string.
				tv_walking_distance.setText(walint / 1000f + getString(R.string.match_speed_c_km));
				tv_run_distance.setText(runint / 1000f + getString(R.string.match_speed_c_km));
			}
		}
	}

	/**
	 * Any view id other than title_left_btn is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		}
	}

}
