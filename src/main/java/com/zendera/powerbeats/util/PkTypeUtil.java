/*
 * Builds a localized challenge title by mapping a code "1" to "8" to a distance or race-length
 * string resource and appending the challenge_match suffix.
 */
package com.zendera.powerbeats.util;

import android.app.Activity;

import com.zendera.powerbeats.app.R;

public class PkTypeUtil {
	/**
	 * Codes outside "1" to "8" return an empty string, and a null s throws NullPointerException;
	 * for example, "5" yields ten_km followed by challenge_match.
	 */
	public static String getNumberType(Activity context, String s) {
		String str = "";
		String str_last=context.getResources().getString(R.string.challenge_match); 
		if (s.equals("1")) {
			// 1公里

			 str = context.getResources().getString(R.string.one_km)+str_last;
		} else if (s.equals("2")) {
			// 2公里
			str = context.getResources().getString(R.string.two_km)+str_last;
		} else if (s.equals("3")) {
			// 3公里
			str = context.getResources().getString(R.string.three_km)+str_last;
		} else if (s.equals("4")) {
			// 5公里

			str = context.getResources().getString(R.string.five_km)+str_last;
		} else if (s.equals("5")) {
			// 10公里

			str = context.getResources().getString(R.string.ten_km)+str_last;
		} else if (s.equals("6")) {
			// 15公里
		
			str = context.getResources().getString(R.string.fifteen_km)+str_last;
		} else if (s.equals("7")) {
			str = context.getResources().getString(R.string.match_speed_banma)+str_last;
		} else if (s.equals("8")) {
			str = context.getResources().getString(R.string.match_speed_quanma)+str_last;
		}
		return str;
	}
}
