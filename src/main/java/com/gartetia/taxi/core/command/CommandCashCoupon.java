/*
 * Sends cash_coupon through Command; the answer's data reaches the listener unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 通用命令-兑换代金券
public class CommandCashCoupon extends Command {
	public CommandCashCoupon() {
		super("cash_coupon", CoreMsg.KJC_EVT_TYPE_COMMON_CASHCOUPON);
	}
}
