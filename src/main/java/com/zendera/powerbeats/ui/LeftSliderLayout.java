/*
 * Lays out two children: a menu at four fifths of the width, and a full-width main view that
 * shifts right by that width when open. setOpen flips the state, requests a new layout and
 * notifies the listener, and a touch on the main view while open closes the menu. Children past
 * the second are neither measured nor laid out.
 */
package com.zendera.powerbeats.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 左侧滑出菜单: 第一个子View为菜单, 第二个为主界面
 */
public class LeftSliderLayout extends ViewGroup {

	public interface OnLeftSliderLayoutStateListener {
		public void OnLeftSliderLayoutStateChanged(boolean bIsOpen);

		public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev);
	}

	private OnLeftSliderLayoutStateListener mListener;
	private boolean mIsOpen = false;
	private boolean mEnableSlide = true;

	public LeftSliderLayout(Context context) {
		super(context);
	}

	public LeftSliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLeftSliderLayoutListener(OnLeftSliderLayoutStateListener listener) {
		mListener = listener;
	}

	public void enableSlide(boolean bEnable) {
		mEnableSlide = bEnable;
	}

	public void open() {
		// Only opening is gated by enableSlide; close always works.
		if (mEnableSlide) {
			setOpen(true);
		}
	}

	public void close() {
		setOpen(false);
	}

	private void setOpen(boolean open) {
		// Calls that pass the current state do nothing and notify no one.
		if (mIsOpen != open) {
			mIsOpen = open;
			requestLayout();
			if (mListener != null) {
				mListener.OnLeftSliderLayoutStateChanged(open);
			}
		}
	}

	private int menuWidth(int width) {
		// Integer math: a width of 1080 gives an 864 px menu.
		return width * 4 / 5;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Both children get exactly the full height, and the requested sizes are taken whatever
		// the spec mode.
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (getChildCount() > 0) {
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(menuWidth(width),
					MeasureSpec.EXACTLY), h);
		}
		if (getChildCount() > 1) {
			getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width,
					MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int offset = mIsOpen ? menuWidth(width) : 0;
		if (getChildCount() > 0) {
			View menu = getChildAt(0);
			menu.layout(0, 0, menu.getMeasuredWidth(), b - t);
			// The menu stays laid out but is invisible while closed.
			menu.setVisibility(mIsOpen ? VISIBLE : INVISIBLE);
		}
		if (getChildCount() > 1) {
			getChildAt(1).layout(offset, 0, offset + width, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 菜单打开时点主界面则收起
		if (mIsOpen && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() > menuWidth(getWidth())
				&& (mListener == null || mListener.OnLeftSliderLayoutInterceptTouch(ev))) {
			// The listener can veto; when it agrees, the down event is consumed, so the tap only
			// closes the menu and does not reach the main view.
			close();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
