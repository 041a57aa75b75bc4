/*
 * Draws a horizontal bar at y = 40 split in two: white from the left edge to a point set by
 * walint's share of walint + runint, black from there to the right edge, with a white circle
 * marking the split.
 */
package com.zendera.powerbeats.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

/**
 * 自己的line
 */
@SuppressLint("DrawAllocation")
public class MyLineView extends View {
	private int walint = 0, runint = 0; // 传过来的步行公里数

	public MyLineView(Context context, int walint, int runint) {
		super(context);
		this.walint = walint;
		this.runint = runint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = canvas.getWidth();
		int sumint = walint + runint;
		// Example: walint 3, runint 1 and a 400 px canvas give scale_int 0.75 and last_distance
		// 300, so white covers 0–300 and black covers 300–400.
		float scale_int = (float) walint / sumint;
		int last_distance = (int) (width * scale_int);

		Paint paintlinew = new Paint();
		paintlinew.setColor(Color.WHITE);// 设置绘制颜色
		paintlinew.setStrokeWidth(4);// 设置绘制颜色粗细
		canvas.drawLine(0, 40, last_distance, 40, paintlinew); // 画一条直线

		Paint paintliner = new Paint();
		paintliner.setStyle(Style.FILL_AND_STROKE);
		paintliner.setColor(Color.BLACK);// 设置绘制颜色
		paintliner.setStrokeWidth(4);// 设置绘制颜色粗细
		canvas.drawLine(last_distance, 40, width, 40, paintliner); // 画一条直线

		// Anti-aliasing is turned on only after the white line is drawn, so it smooths the 10 px
		// circle but not that line.
		paintlinew.setAntiAlias(true);
		canvas.drawCircle(last_distance, 40, 10, paintlinew);// 小圆
	}
}
