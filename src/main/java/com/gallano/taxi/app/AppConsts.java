/*
 * Holds shared string constants: client identifiers, the name and version tags of the serialized
 * app-data file, and the keys under which AppData keeps the driver profile, status and online time
 * in SharedPreferences.
 */
package com.gallano.taxi.app;

public class AppConsts {

	/**
	 * 手机端
	 * */
	public final static String CLIENT_AGENT_DATA = "android";
	/**
	 * 司机渠道
	 * */
	public final static String CLIENT_APP_DATA_DRIVER = "driver";
	/**
	 * 乘客渠道
	 * */
	public final static String CLIENT_APP_DATA_PASSENGER = "passenger";
	/**
	 * 市场渠道信息
	 * */
	public final static String MARKET_DATA = "C299";

	/**
	 * 网站网址_活动
	 * */
	public static final String AC_WEB_URL_HD = "http://m.taxi.example/list.php?type=partner";
	/**
	 * Private file that AppData.pushAppInfo writes and popAppInfo reads; a version tag is written
	 * first so the reader knows which fields follow.
	 */
	public static final String AP_DATA_FILE = "appdata.txt";
	public static final String AP_DATA_VER_1 = "1";
	/**
	 * Version 2 adds the broadcast file name after the order and geo objects; version 1 files stop
	 * after geo.
	 */
	public static final String AP_DATA_VER_2 = "2";

	/**
	 * For user Info
	 * */
	public static final String AP_KEY_CODE = "ap_code";
	public static final String AP_KEY_MOBILE = "ap_mobile";
	public static final String AP_KEY_PASSWORD = "ap_password";

	/**
	 * Same text as the preferences file name AppData uses for the online time and its timestamp.
	 */
	public static final String DF_SECTION_CINFO = "df_cinfo";

	public static final String DF_KEY_P_MOBILE = "df_p_mobile";
	public static final String DF_KEY_P_PASSWORD = "df_p_password";
	public static final String DF_KEY_P_TOKEN = "df_p_token";
	public static final String DF_KEY_P_AVATAR = "df_p_avatar";
	public static final String DF_KEY_P_CARD = "df_p_card";
	public static final String DF_KEY_P_CERTIFICATE = "df_p_certificate";
	public static final String DF_KEY_P_COMPANY = "df_p_company";
	public static final String DF_KEY_P_NAME = "df_p_name";
	public static final String DF_KEY_P_PLATENO = "df_p_plateno";
	public static final String DF_KEY_P_FLOWERNUMBER = "df_p_flowernumber";
	public static final String DF_KEY_P_ORDERNUMBER = "df_p_ordernumber";
	public static final String DF_KEY_P_ID = "df_p_id";
	public static final String DF_KEY_P_STATUS = "df_p_status";

	public static final String DF_KEY_P_TIMESTAMP = "df_cinfo_timestamp";
	public static final String DF_KEY_P_ONLINETIME = "df_cinfo_onlinetime";

}
