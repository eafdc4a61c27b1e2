package com.gartetia.taxi.core.entity;

// The answer to a status report
public class CEDataBox {
	public static class DriverStatus {
		public long mOnlineTime = 0; // 今日在线秒数
	}

	public DriverStatus mDriverStatus = new DriverStatus();
}
