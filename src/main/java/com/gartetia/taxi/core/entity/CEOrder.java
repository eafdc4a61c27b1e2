/*
 * An order as CommandGrabOrder reads it; mOrderStatus stays ORDER_STATUS_UNKNOWN when the answer's
 * status matches no other value.
 */
package com.gartetia.taxi.core.entity;

import java.util.Date;

public class CEOrder {
	public enum TXOrderStatus {
		ORDER_STATUS_UNKNOWN, ORDER_STATUS_COMING, ORDER_STATUS_TIMEOUT, ORDER_STATUS_WAITING, ORDER_STATUS_DEAL
	}

	public int mID = 0;
	public TXOrderStatus mOrderStatus = TXOrderStatus.ORDER_STATUS_UNKNOWN;
	public double mPricePlus = 0; // 加价
	public double mTimePlus = 0; // 愿等时间
	public Date mTime; // 下单时间
}
