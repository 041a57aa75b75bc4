/*
 * Reads today's date from a default-zone Calendar into an immutable year, month and day holder.
 */
package com.zendera.powerbeats.wheel;

import java.util.Calendar;

/**
 * 取今天的日期 (年, 月 1-12, 日)
 */
public class TimeHelper {

	public static MyDate GetMyDate() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so January reads 0 and is stored as 1.
		return new MyDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
	}

	public static class MyDate {
		private int year;
		private int month;
		private int day;

		public MyDate(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

		public int getDay() {
			return day;
		}
	}
}
