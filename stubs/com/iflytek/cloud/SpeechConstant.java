// 替身 (stand-in): replaces com.iflytek.cloud.SpeechConstant of the iFlytek MSC speech SDK (not served by any
// registry): parameter names/values; WeiXi passes the same strings literally.
package com.iflytek.cloud;

public class SpeechConstant {
	public static final String PARAMS = "params";
	public static final String ENGINE_TYPE = "engine_type";
	public static final String TYPE_CLOUD = "cloud";
	public static final String VOICE_NAME = "voice_name";
}
