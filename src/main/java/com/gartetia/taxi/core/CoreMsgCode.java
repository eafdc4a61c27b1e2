/*
 * Defines result codes in two ranges, 7000-based ones for failures detected by the app and
 * 8000-based ones for server failures, with 200 standing for success.
 */
package com.gartetia.taxi.core;

public class CoreMsgCode {
	// APP自定义的返回信息
	private static final int K_CMC_APP_FAILURE_BASE = 7000;
	public static final int K_CMC_APP_FAILURE = (K_CMC_APP_FAILURE_BASE + 1);
	public static final int K_CMC_ERR_APP_NETWORK = (K_CMC_APP_FAILURE_BASE + 2);
	public static final int K_CMC_ERR_APP_DATA = (K_CMC_APP_FAILURE_BASE + 3);

	/**
	 * The code is joined into the text when the class loads, so this reads with 7001 appended;
	 * APP_MSG_ERR_DATA likewise ends with 7003.
	 */
	public static final String APP_MSG_ERR_FAILURE = "未知错误,错误码:" + K_CMC_APP_FAILURE;
	public static final String APP_MSG_ERR_NETWORK = "网络连接失败";
	public static final String APP_MSG_ERR_DATA = "服务器异常,错误码:" + K_CMC_ERR_APP_DATA;

	// 后台返回信息
	// 服务器返回数据的公用字段
	private static final int K_CMC_FAILURE_BASE = 8000;
	/**
	 * Success uses 200 directly, not an offset from either base.
	 */
	public static final int K_CMC_OK = 200;
	public static final int K_CMC_FAILURE = (K_CMC_FAILURE_BASE + 1);
	public static final int K_CMC_INVALID_TOKEN = (K_CMC_FAILURE_BASE + 10);
	public static final int K_CMC_ORDER_GRABED = (K_CMC_FAILURE_BASE + 11);
	public static final int K_CMC_ORDER_TIMEOUT = (K_CMC_FAILURE_BASE + 12);
}
