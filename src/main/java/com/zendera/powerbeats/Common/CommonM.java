/*
 * Static helpers shared across screens: MD5 hex digests, a network check, conversion between
 * dates, yyyy-MM-dd or HH:mm strings and epoch timestamps, package version lookup, email and
 * mobile-number checks, and toast and layout shortcuts. getStrDate and getStrTime share toDate,
 * which decides between seconds and milliseconds. Each date method creates its own
 * SimpleDateFormat per call.
 */
package com.zendera.powerbeats.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 公共方法：加密、网络判断、日期时间格式化、版本、校验、提示
 */
@SuppressLint("SimpleDateFormat")
public class CommonM {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 中国大陆手机号：1开头，第二位3-9，共11位
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String MD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masks off the sign, so a byte of -1 becomes 255 ("ff") instead of a negative
				// int.
				int v = b & 0xff;
				// toHexString drops leading zeros, so values below 16 are padded with '0'. This
				// keeps two characters per byte, 32 in total.
				if (v < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returns an empty string on failure, so callers can tell a failure from a digest only by
		// its length.
		return "";
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean detect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network and an active but unconnected network both count as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 当天日期 yyyy-MM-dd
	 */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 两个日期(yyyy-M-d)相差的天数：date1 - date2，今天为0，昨天为-1
	 */
	public static long getQuot(String date1, String date2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d1 = sdf.parse(date1);
			Date d2 = sdf.parse(date2);
			// 四舍五入，避开夏令时的一小时误差
			return Math.round((d1.getTime() - d2.getTime()) / (1000.0 * 60 * 60 * 24));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Unparseable input returns 0, the same result as two identical dates.
		return 0L;
	}

	/**
	 * 秒(或毫秒)时间戳 -> yyyy-MM-dd；不是数字时原样返回
	 */
	public static String getStrDate(String time) {
		Date date = toDate(time);
		if (date == null) {
			// Non-numeric text is returned unchanged, and null becomes "".
			return time == null ? "" : time;
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 秒(或毫秒)时间戳 -> HH:mm；不是数字时原样返回
	 */
	public static String getStrTime(String time) {
		Date date = toDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		return new SimpleDateFormat("HH:mm").format(date);
	}

	private static Date toDate(String time) {
		if (time == null) {
			return null;
		}
		try {
			// Parsing as a double first lets "1400000000.5" or exponent forms through; the value
			// is then truncated to a long.
			long t = (long) Double.parseDouble(time.trim());
			// 大于10^11的按毫秒处理
			if (t < 100000000000L) {
				t = t * 1000;
			}
			return new Date(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 秒数 -> HH:mm:ss
	 */
	public static String getTimeByS(int s) {
		// Negative input is clamped to 00:00:00.
		if (s < 0) {
			s = 0;
		}
		// Example: 3725 gives 01:02:05. Hours are not wrapped at 24, so 90000 gives 25:00:00.
		return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
	}

	/**
	 * 秒数 -> 分钟数(不足一分钟按一分钟)
	 */
	public static String getTimeByStime(int s) {
		if (s <= 0) {
			return "0";
		}
		// Rounds up: 60 gives 1, and 61 gives (61+59)/60 = 2.
		return String.valueOf((s + 59) / 60);
	}

	/**
	 * 应用版本号
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Returns 0 when the package lookup fails.
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 应用版本名
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * int取低8位转为byte
	 */
	public static byte intbyteArray(int i) {
		// Example: 300 & 0xff = 44.
		return (byte) (i & 0xff);
	}

	/**
	 * 是否是邮箱
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 是否是手机号(中国大陆)
	 */
	public static boolean isMobileNO(String mobiles) {
		// Example: "13812345678" passes. "12812345678" fails on its second digit, and a 10-digit
		// number fails on length.
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	/**
	 * 短提示
	 */
	public static void setToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载布局
	 */
	public static View setView(Context context, int layoutId) {
		// Inflated with no parent, so the root view's layout_* attributes have no parent to apply
		// to until the caller attaches it.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
}
