// Stand-in for the Baidu map SDK (com.baidu.mapapi): the plans a driving search found.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKDrivingRouteResult {
	ArrayList<MKRoutePlan> mPlans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int index) {
		return index >= 0 && index < mPlans.size() ? mPlans.get(index) : null;
	}
}
