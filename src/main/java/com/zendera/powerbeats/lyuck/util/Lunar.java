/*
 * Converts a Gregorian date into a lunar year, month, day and leap flag. The constructor counts
 * whole days from the lunar base date. It then subtracts lunar year lengths from yearDays, and
 * month lengths from monthDays and leapDays, until the remainder fits. toString names the month
 * and day.
 */
package com.zendera.powerbeats.lyuck.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历：由公历日期推算农历年月日(1900-2049)，toString() 如 "腊月初十"
 */
public class Lunar {

	private int year;
	private int month;
	private int day;
	private boolean leap;

	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五",
			"六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六",
			"七", "八", "九", "十" };

	/**
	 * 1900-2049年的农历信息：
	 * 低4位 = 闰月月份(0为无闰月)；第5-16位(从高到低) = 1-12月大小(1为30天)；
	 * 第17位 = 闰月大小(1为30天)；2033年按现行历法为闰冬月
	 */
	private static final int[] LUNAR_INFO = { 0x04bd8, 0x04ae0, 0x0a570,
			0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0,
			0x0ada2, 0x095b0, 0x14977, 0x04970, 0x0a4b0, 0x0b4b5, 0x06a50,
			0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, 0x06566,
			0x0d4a0, 0x0ea50, 0x06e95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0,
			0x1c8d7, 0x0c950, 0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4,
			0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, 0x06ca0, 0x0b550,
			0x15355, 0x04da0, 0x0a5d0, 0x14573, 0x052d0, 0x0a9a8, 0x0e950,
			0x06aa0, 0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260,
			0x0f263, 0x0d950, 0x05b57, 0x056a0, 0x096d0, 0x04dd5, 0x04ad0,
			0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b5a0, 0x195a6,
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40,
			0x0af46, 0x0ab60, 0x09570, 0x04af5, 0x04970, 0x064b0, 0x074a3,
			0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, 0x0c960,
			0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0,
			0x092d0, 0x0cab5, 0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9,
			0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, 0x07954, 0x06aa0,
			0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65,
			0x0d530, 0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0,
			0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, 0x0b5a0, 0x056d0, 0x055b2,
			0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0 };

	// 农历1900年正月初一 = 公历1900-01-31
	private static final long BASE_DAY = daysSinceEpoch(1900, 0, 31);

	/**
	 * Calendar fields are read in the calendar's own zone and re-counted in UTC, so the day count
	 * has no daylight-saving shift.
	 */
	public Lunar(Calendar cal) {
		long offset = daysSinceEpoch(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) - BASE_DAY;
		// Dates before the base day are clamped to the first lunar day of 1900.
		if (offset < 0) {
			offset = 0;
		}
		int y = 1900;
		int daysOfYear = 0;
		for (; y < 2050; y++) {
			daysOfYear = yearDays(y);
			if (offset < daysOfYear) {
				break;
			}
			offset -= daysOfYear;
		}
		// Here daysOfYear still holds 2049's length, so offset becomes that year's last day index.
		if (y == 2050) {
			// 超出表格范围，取最后一天
			y = 2049;
			offset = daysOfYear - 1;
		}
		year = y;

		int leapMonth = leapMonth(y);
		int m = 1;
		leap = false;
		// A leap month follows the regular month of the same number: once month m's days are used
		// up and m is the leap month, the leap month's days are tried before moving to m + 1.
		while (m <= 12) {
			int days = monthDays(y, m);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (m == leapMonth) {
				days = leapDays(y);
				if (offset < days) {
					leap = true;
					break;
				}
				offset -= days;
			}
			m++;
		}
		month = m;
		// offset is zero-based, so a remainder of 0 is day 1.
		day = (int) offset + 1;
	}

	/**
	 * Month m is zero-based as in Calendar, so (1900, 0, 31) means 31 January; clearing first
	 * removes the time-of-day fields so the millis divide evenly into days.
	 */
	private static long daysSinceEpoch(int y, int m, int d) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, m, d);
		return c.getTimeInMillis() / 86400000L;
	}

	// 农历y年的总天数
	private static int yearDays(int y) {
		// Twelve months of 29 days make 348; the mask walks from 0x8000 down to 0x10, twelve bits,
		// and each set bit adds one day for a 30-day month.
		int sum = 348;
		for (int i = 0x8000; i > 0x8; i >>= 1) {
			if ((LUNAR_INFO[y - 1900] & i) != 0) {
				sum += 1;
			}
		}
		return sum + leapDays(y);
	}

	// 农历y年闰月的天数
	private static int leapDays(int y) {
		if (leapMonth(y) != 0) {
			return (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
		}
		return 0;
	}

	// 农历y年闰哪个月，0为不闰
	private static int leapMonth(int y) {
		return LUNAR_INFO[y - 1900] & 0xf;
	}

	// 农历y年m月的天数
	private static int monthDays(int y, int m) {
		// Month 1 tests bit 0x8000 and month 12 tests 0x10, the same bits yearDays counts.
		return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
	}

	private static String dayString(int d) {
		if (d == 10) {
			return "初十";
		} else if (d == 20) {
			return "二十";
		} else if (d == 30) {
			return "三十";
		}
		// The tens digit picks the prefix and the ones digit picks the numeral: 1 is 初一, 15 is 十五,
		// 21 is 廿一. 10 and 20 are handled above because this rule would give 十十 and 廿十.
		String[] prefix = { "初", "十", "廿", "三" };
		return prefix[d / 10] + DIGITS[(d - 1) % 10];
	}

	@Override
	public String toString() {
		return (leap ? "闰" : "") + MONTH_NAMES[month - 1] + "月" + dayString(day);
	}
}
