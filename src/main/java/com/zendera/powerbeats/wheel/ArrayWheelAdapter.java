/*
 * Supplies a wheel picker with the count and display text of a fixed array, plus one text colour
 * and size shared by all rows.
 */
package com.zendera.powerbeats.wheel;

import android.content.Context;

/**
 * 数组数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {

	/** 默认字色 */
	public static final int DEFAULT_TEXT_COLOR = 0xFF585858;
	/** 默认字号 (sp) */
	public static final int DEFAULT_TEXT_SIZE = 18;

	private T[] items;
	private int textColor = DEFAULT_TEXT_COLOR;
	private float textSize;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		// Converts sp to pixels once at construction: with scaledDensity 2.0, the 18 sp default
		// becomes 36 px.
		textSize = DEFAULT_TEXT_SIZE * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextColor() {
		return textColor;
	}

	/** 字号 (像素) */
	public float getTextSize() {
		return textSize;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			T item = items[index];
			return item == null ? "" : item.toString();
		}
		// An out-of-range index gives null, while a null element inside the range gives "".
		return null;
	}
}
