/*
 * Builds, as string constants, every server address the app calls. A main host comes from the
 * powerbeats.server system property, a radio host from powerbeats.radio and a statistics endpoint
 * from powerbeats.stats, each with a built-in fallback. User, group, race, data and feedback
 * endpoints are the main host plus a fixed suffix, and radio endpoints are RADIOPATH plus a
 * platform route. The properties are read once, when the class is first initialized, so setting
 * them later changes no constant here.
 */
package com.zendera.powerbeats.Common;

public class CommonURL {
	// 服务器地址可用系统属性改写(例如指向本地的替身服务器)，默认为原地址
	private static final String Path = System.getProperty("powerbeats.server", "https://app-server.example");
	/**
	 * A fixed string not built from Path, so the powerbeats.server property does not change it.
	 */
	public static final String BASE_URL = "http://dev.app-backend.example/";
	public static final String Url = Path + "/pic/";
	public static final String NewPath = Path + "/";
	/**
	 * The default ends in a slash and routes are appended to it directly, so an override value
	 * must end in a slash too.
	 */
	public static final String RADIOPATH = System.getProperty("powerbeats.radio", "http://a2m.duotin.com/");
	public static final String MAIN_FUNCTION_URL = RADIOPATH
			+ "platform/recommend";// 电台首页
	/**
	 * CATEGORY_FUNCTION_URL has the same path, but this one already carries its query string, so
	 * any further parameter has to be joined with & rather than ?.
	 */
	public static final String FIRST_FUNCTION_URL = RADIOPATH
			+ "platform/category?ak=YOUR_DUOTIN_AK&src=YOUR_DUOTIN_SRC";// 电台一级标题
	public static final String CATEGORY_FUNCTION_URL = RADIOPATH
			+ "platform/category";// 电台分类
	public static final String SECOND_FUNCTION_URL = RADIOPATH
			+ "platform/category/sub_category";// 电台二级标题
	public static final String THIRD_FUNCTION_URL = RADIOPATH
			+ "platform/category/album";// 电台二级列表项
	public static final String SPECIAL_FUNCTION_URL = RADIOPATH
			+ "platform/album/track";// 电台专辑列表
	public static final String SEARCH_FUNCTION_URL = RADIOPATH
			+ "platform/search/track";// 电台搜索
	// 用户

	public static final String get_app_version = NewPath + "android/getversion";
	public static final String get_version = NewPath + "firmware/getversion";

	public static final String registration = NewPath + "sms_registration";
	public static final String request_sms = NewPath + "sms/check";
	public static final String register = NewPath + "users/register";
	/**
	 * Points at the server root with only a query string, not at a route below it.
	 */
	public static final String check_identifier = NewPath + "?action=check_identifier";

	public static final String Send_sms = NewPath + "sms/send";
	public static final String Send_email = NewPath + "users/send_email";
	public static final String Regist_by_email = NewPath
			+ "users/regist_by_email";
	public static final String Reset_pwd_by_email = NewPath
			+ "users/reset_pwd_by_email";
	public static final String Login = NewPath + "users/login";
	public static final String register_with_sms = NewPath
			+ "users/register_with_sms";
	public static final String logout = NewPath + "users/logout";
	public static final String get = NewPath + "users/get";
	public static final String set_update = NewPath + "users/update";
	public static final String reset_pwd = NewPath + "users/reset_pwd";
	public static final String update_pwd = NewPath + "users/update_pwd";
	public static final String get_by_id = NewPath + "users/get_by_id";
	public static final String get_uids = NewPath + "users/get_uids";
	public static final String upload = NewPath + "data/upload";
	public static final String data_get = NewPath + "data/get";
	public static final String get_nearby_user = NewPath
			+ "users/get_nearby_user";
	public static final String reg_hx = NewPath + "users/reg_hx";// 注册环信用户
	// 群组
	public static final String create_group = NewPath + "group/create_group";
	public static final String delete_group = NewPath + "group/delete_group";
	public static final String update_group = NewPath + "group/update_group";
	public static final String get_group = NewPath + "group/get_group";
	public static final String get_nearby_group = NewPath
			+ "group/get_nearby_group";
	public static final String get_ph = NewPath + "group/get_ph";
	public static final String get_photo = NewPath + "pic/";
	/**
	 * Ends right after the g with no separator, so the group id is appended directly to form the
	 * picture address.
	 */
	public static final String get_group_pic = NewPath + "pic/g";// + 群组id
	public static final String get_group_member = NewPath
			+ "group/get_group_member";
	public static final String get_join_group = NewPath
			+ "group/get_join_group";
	// 赛跑
	public static final String race_upload = NewPath + "race/upload";
	public static final String get_rank = NewPath + "race/get_rank";
	public static final String get_result = NewPath + "race/get_result";
	public static final String get_history = NewPath + "race/get_history";
	public static final String get_record = NewPath + "data/get_record";
	public static final String feedBack = NewPath + "feedback/send";
	/**
	 * Read from its own property rather than built from Path, so changing the main host leaves
	 * this at its default.
	 */
	public static final String SDCP_PATH = System.getProperty("powerbeats.stats", "https://stats.app-server.example/v1/statistics");
}
