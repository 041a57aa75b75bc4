package com.zendera.powerbeats.Common;

/**
 * 最佳成绩缓存：data/get_record 的应答原文保存在此SharedPreferences中
 */
public class CommonRecord {
	// SharedPreferences 文件名
	public static final String RecordJsonDB = "i_record";
	// 保存应答原文的键
	public static final String RecordStr = "i_record_json";
}
