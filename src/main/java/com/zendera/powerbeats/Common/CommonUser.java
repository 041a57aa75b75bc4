/*
 * Holds the fixed string keys under which user, login, run-setting and firmware values are saved
 * and read. The class has only constants, so every caller using one of these names shares exactly
 * the same key text. Most keys carry an i_ prefix, but the token, chat and firmware keys do not.
 */
package com.zendera.powerbeats.Common;

// 用户相关设定
public class CommonUser {
	// 保存的用户信息名称
	public static final String USERSHAREDPREFERENCES = "i_user";
	// 存放登录状态的(登录中/注销)
	public static final String LOGINSTATE = "i_loginstate";
	// 手机号码
	public static final String USERPHONE = "i_phone";
	// 用户名
	public static final String USERNAME = "i_username";
	// 用户称呼
	public static final String USERNAME_S = "i_username_s";
	// 性别
	public static final String USERSEX = "i_sex";
	// 用户头像
	public static final String PIC = "i_pic";
	// 用户头像路径
	public static final String PIC_path = "i_pic_path";
	// 邮箱
	public static final String USERMAIL = "i_mail";
	// 身高
	public static final String USERHEIGHT = "i_height";
	// 体重
	public static final String USERWEIGHT = "i_weight";
	// 住址
	public static final String ADDRESS = "i_address";
	// 所属国家代码
	public static final String COUNTRYCODE = "i_country";
	// 语音提示
	public static final String VOICE = "i_voice";
	// 密码
	public static final String PASSWORD = "i_password";
	// 登录状态
	public static final String ISLOGIN = "i_islogin";
	// 环信密码
	public static final String HX_PASSWORD = "hx_password";
	// 用户手机 环信群组ID
	public static final String TO_CHAR_GROUP_ID = "to_char_group_id";
	// 返回数据库的Uid
	public static final String UID = "i_uid";
	// 选择的语音类型(女声/男声)
	public static final String SELECTVOICE = "i_selectvoice";
	// 跑步类型
	public static final String MOVEMENTTPYE = "i_movementtype";
	// 选择的跑步类型(公里/时间/自由)
	public static final String SELECTRUNMOVEMENTTYPE = "i_select_run_movement_type";
	/**
	 * Sub-choice key paired with SELECTRUNMOVEMENTTYPE; its text differs from that key only by the
	 * _sub suffix.
	 */
	public static final String SELECTRUNMOVEMENTTYPESUB = "i_select_run_movement_type_sub";
	// 选择的公里数
	public static final String SELECTMOVEMENTKMSUM = "i_select_movement_km_sum";
	// Token
	public static final String TOKEN = "token";
	// 过期
	public static final String EXPIRATION = "i_expiration";
	// 固件版本
	public static final String FIRMWARE_VERSION = "firmware_version";

	// 固件信息
	public static final String Fw_code = "Fw_code";
	/**
	 * The three firmware keys use their own constant names as their values, with no i_ prefix.
	 */
	public static final String Fw_name = "Fw_name";
	public static final String Fw_path = "Fw_path";
}
