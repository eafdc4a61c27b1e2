package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-查询附近车辆信息; mEventObject is the answer's data as is
public class CommandNearbyTaxi extends Command {
	public CommandNearbyTaxi() {
		super("nearby_taxi", CoreMsg.KJC_EVT_TYPE_USER_NEARBYTAXI);
	}
}
