/*
 * Holds the outcome of one request as a type, a code, a text message and an optional payload
 * object, plus the constants that name each request kind. Event types are grouped by hundreds: 100
 * for common requests, 200 for passenger requests and 300 for driver requests, each member being
 * its block base plus a small offset. Gaps in the offsets, such as 103, 104 and 203, have no
 * constant here.
 */
package com.gartetia.taxi.core;

public class CoreMsg {
	/**
	 * Server endpoint address shared as a constant; changing it affects every place that reads
	 * this field.
	 */
	public static final String KJC_WEB_URL = "http://www.taxi-api.example/api/data.php";

	/**
	 * Default 0 falls below every block base, so an unset message matches none of the type
	 * constants.
	 */
	public int mEventType = 0;
	/**
	 * Default 0 is not among the codes in CoreMsgCode (200, 7001 to 7003, 8001 and above).
	 */
	public int mEventCode = 0;
	public String mEventMsg = null;
	public Object mEventObject = null;

	public static final int KJC_EVT_TYPE_COMMON_BASE = 100;
	/**
	 * Example: KJC_EVT_TYPE_COMMON_BASE + 1 gives 101; dividing by 100 gives 1, the common block.
	 */
	public static final int KJC_EVT_TYPE_COMMON_CHECKVERSION = (KJC_EVT_TYPE_COMMON_BASE + 1); // 通用命令-检查版本
	public static final int KJC_EVT_TYPE_COMMON_GIVEADVICE = (KJC_EVT_TYPE_COMMON_BASE + 2); // 通用命令-意见反馈
	public static final int KJC_EVT_TYPE_COMMON_RECOMMENDPARTNER = (KJC_EVT_TYPE_COMMON_BASE + 5); // 通用命令-司机推荐
	public static final int KJC_EVT_TYPE_COMMON_RECOMMENDUSER = (KJC_EVT_TYPE_COMMON_BASE + 6); // 通用命令-乘客推荐
	public static final int KJC_EVT_TYPE_COMMON_GETRULE = (KJC_EVT_TYPE_COMMON_BASE + 7); // 通用命令-获取规则
	public static final int KJC_EVT_TYPE_COMMON_QUERYCOUPON = (KJC_EVT_TYPE_COMMON_BASE + 8); // 通用命令-查询代金券
	public static final int KJC_EVT_TYPE_COMMON_CASHCOUPON = (KJC_EVT_TYPE_COMMON_BASE + 9); // 通用命令-兑换代金券

	public static final int KJC_EVT_TYPE_USER_BASE = 200;
	public static final int KJC_EVT_TYPE_USER_GETCODE = (KJC_EVT_TYPE_USER_BASE + 1); // 乘客命令-获取验证码
	public static final int KJC_EVT_TYPE_USER_LOGIN = (KJC_EVT_TYPE_USER_BASE + 2); // 乘客命令-登录认证
	public static final int KJC_EVT_TYPE_USER_NEARBYTAXI = (KJC_EVT_TYPE_USER_BASE + 4); // 乘客命令-查询附近车辆信息
	public static final int KJC_EVT_TYPE_USER_ORDERTAXI = (KJC_EVT_TYPE_USER_BASE + 5); // 乘客命令-叫车
	public static final int KJC_EVT_TYPE_USER_QUERYORDER = (KJC_EVT_TYPE_USER_BASE + 6); // 乘客命令-查询订单
	public static final int KJC_EVT_TYPE_USER_UPDATEORDER = (KJC_EVT_TYPE_USER_BASE + 7); // 乘客命令-更改订单
	public static final int KJC_EVT_TYPE_USER_EVALUATE = (KJC_EVT_TYPE_USER_BASE + 8); // 乘客命令-对司机评价

	public static final int KJC_EVT_TYPE_PARTNER_BASE = 300;
	public static final int KJC_EVT_TYPE_PARTNER_LOGIN = (KJC_EVT_TYPE_PARTNER_BASE + 1); // 司机命令-登录告知服务器, 取验证码
	public static final int KJC_EVT_TYPE_PARTNER_REGISTER = (KJC_EVT_TYPE_PARTNER_BASE + 2); // 司机命令-验证码认证, 注册服务器
	public static final int KJC_EVT_TYPE_PARTNER_EDIT = (KJC_EVT_TYPE_PARTNER_BASE + 3); // 司机命令-编辑个人资料
	public static final int KJC_EVT_TYPE_PARTNER_STATUS = (KJC_EVT_TYPE_PARTNER_BASE + 4); // 司机命令-编辑个人信息
	public static final int KJC_EVT_TYPE_PARTNER_GRABORDER = (KJC_EVT_TYPE_PARTNER_BASE + 5); // 司机命令-抢单
	public static final int KJC_EVT_TYPE_PARTNER_PICKUP = (KJC_EVT_TYPE_PARTNER_BASE + 6); // 司机命令-接到乘客
	public static final int KJC_EVT_TYPE_PARTNER_EVALUATE = (KJC_EVT_TYPE_PARTNER_BASE + 7); // 司机命令-评价乘客
	public static final int KJC_EVT_TYPE_PARTNER_PASSWORD = (KJC_EVT_TYPE_PARTNER_BASE + 8); // 司机命令-验证码认证, 修改密码
	public static final int KJC_EVT_TYPE_PARTNER_GETPASSWORD = (KJC_EVT_TYPE_PARTNER_BASE + 9); // 司机命令-用户名和验证码认证, 取回密码

	// 即抢红包
	public static final int KJC_EVT_TYPE_GRABGIFT = 210;

}
