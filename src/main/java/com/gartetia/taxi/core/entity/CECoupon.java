/*
 * A voucher as CommandQueryCoupon reads it; the status stays CS_NOTKNOWN unless the answer's
 * status text matches.
 */
package com.gartetia.taxi.core.entity;

import java.util.Date;

public class CECoupon {
	public enum TXCouponStatus {
		CS_WAITING, CS_USED, CS_TIMEOUT, CS_NOTKNOWN
	}

	public String mCouponCode;
	public int mCouponValue = 0; // 元
	public Date mDueTime;
	public TXCouponStatus mCouponStatus = TXCouponStatus.CS_NOTKNOWN;
}
