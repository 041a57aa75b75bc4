// 替身 (stand-in): replaces BarGraph of the HoloGraphLibrary fork (com.echo.holographlibrary), which no registry
// serves. A plain View that draws the given bars side by side (heights scaled to the largest value, each in its
// colour, its name underneath) and reports the index of the bar touched.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

	public interface OnBarClickedListener {
		void onClick(int index);
	}

	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private OnBarClickedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final float mDensity;
	private int mDownIndex = -1;

	public BarGraph(Context context) {
		this(context, null);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setBars(ArrayList<Bar> bars) {
		mBars = bars != null ? bars : new ArrayList<Bar>();
		postInvalidate();
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		mListener = listener;
	}

	private float labelHeight() {
		return 12 * mDensity + 4 * mDensity;
	}

	/** 第 index 个柱所占的列宽 */
	private float columnWidth() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		return mBars.isEmpty() ? 0 : (float) w / mBars.size();
	}

	/** x 坐标落在哪一列，不在任何列里返回 -1 */
	private int indexAt(float x) {
		float col = columnWidth();
		if (col <= 0) {
			return -1;
		}
		int i = (int) ((x - getPaddingLeft()) / col);
		return x >= getPaddingLeft() && i >= 0 && i < mBars.size() ? i : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBars.isEmpty()) {
			return;
		}
		int max = 0;
		for (Bar b : mBars) {
			max = Math.max(max, b.getValue());
		}
		float col = columnWidth();
		float gap = col * 0.2f;
		float bottom = getHeight() - getPaddingBottom() - labelHeight();
		float usable = bottom - getPaddingTop();
		mPaint.setTextSize(10 * mDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mBars.size(); i++) {
			Bar b = mBars.get(i);
			float left = getPaddingLeft() + i * col + gap / 2;
			float h = max > 0 ? usable * Math.max(0, b.getValue()) / max : 0;
			mRect.set(left, bottom - h, left + col - gap, bottom);
			mPaint.setColor(b.getColor());
			canvas.drawRect(mRect, mPaint);
			if (b.getName() != null) {
				mPaint.setColor(Color.GRAY);
				canvas.drawText(b.getName(), mRect.centerX(), bottom + labelHeight() - 4 * mDensity, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownIndex = indexAt(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
			int index = indexAt(event.getX());
			if (index != -1 && index == mDownIndex && mListener != null) {
				mListener.onClick(index);
			}
			mDownIndex = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDownIndex = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
