/*
 * Shows a battery level on a given image and text view. The level string captured at construction
 * is parsed as hexadecimal, written out as a percentage and rounded to tens to pick one of eleven
 * battery drawables, each time the handler receives any message.
 */
package com.zendera.powerbeats.handler;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

public class BatteryHandler {
	private ImageView image;
	private TextView text;
	private String level;

	public BatteryHandler(ImageView image, TextView text, String level){
		this.image = image;
		this.text = text;
		this.level = level;
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The level is hexadecimal, so "4B" gives 75. The message itself is never read, so
			// every message shows the same level.
			int percent = Integer.parseInt(level,16);
			text.setText(percent + "%");
			// Rounds to tens, with ones above 5 going up: 75 gives 7 and battery_70, 76 gives 8,
			// and 96 gives 10. From 106 up the result is 11 or more, so the image is left
			// unchanged.
			int tens = percent % 10>5?percent/10+1:percent/10;
			switch (tens) {
			case 0:
				image.setBackgroundResource(R.drawable.battery_0);
				break;
			case 1:
				image.setBackgroundResource(R.drawable.battery_10);
				break;
			case 2:
				image.setBackgroundResource(R.drawable.battery_20);
				break;
			case 3:
				image.setBackgroundResource(R.drawable.battery_30);
				break;
			case 4:
				image.setBackgroundResource(R.drawable.battery_40);
				break;
			case 5:
				image.setBackgroundResource(R.drawable.battery_50);
				break;
			case 6:
				image.setBackgroundResource(R.drawable.battery_60);
				break;
			case 7:
				image.setBackgroundResource(R.drawable.battery_70);
				break;
			case 8:
				image.setBackgroundResource(R.drawable.battery_80);
				break;
			case 9:
				image.setBackgroundResource(R.drawable.battery_90);
				break;
			case 10:
				image.setBackgroundResource(R.drawable.battery_100);
				break;
			default:
				break;
			}
		}
	};
}
