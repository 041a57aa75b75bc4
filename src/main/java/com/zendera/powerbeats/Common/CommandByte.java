/*
 * Builds command payloads for the band: one from stored user settings, and one constant mode
 * switch.
 */
package com.zendera.powerbeats.Common;

import android.content.SharedPreferences;

/**
 * 写给手环的指令
 */
public class CommandByte {

	/**
	 * 用户信息: 身高(cm) 体重(kg) 性别(0女 1男)
	 */
	public static byte[] informationByte(SharedPreferences sp) {
		// Each setting is stored as text and cast to a single byte, which keeps the low 8 bits;
		// for example "175" is sent as the bit pattern 0xAF.
		return new byte[] { (byte) toInt(sp.getString("i_height", "170")),
				(byte) toInt(sp.getString("i_weight", "60")),
				(byte) toInt(sp.getString("i_sex", "1")) };
	}

	/**
	 * 切回被动(日常计步)模式
	 */
	public static byte[] passiveMovement() {
		return new byte[] { 0x00 };
	}

	private static int toInt(String s) {
		try {
			// Parsing as a double accepts decimal text such as "60.5", which is truncated to 60.
			// Text that does not parse yields 0.
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
