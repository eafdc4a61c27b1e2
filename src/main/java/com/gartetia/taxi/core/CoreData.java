package com.gartetia.taxi.core;

public class CoreData {
	private final String TAG = "CoreData";

	public String mClientAgent = "android";
	public String mMarket = "GW"; // 渠道号
	public String mClientApp = "passenger"; // 标识是乘客端app还是 司机app
	public String mDevice_uuid = "00000000"; // 设备号
	public String mDevice_ua = "android"; // 设备机型, 例如:Xiaomi MI2
	public String mAppVersion = "1.0"; // 版本号
	public int mAppVerCode = 1; // 版本标识
}
