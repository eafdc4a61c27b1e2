// Stand-in for the Baidu map SDK (com.baidu.mapapi): one plan of a route search, made of routes.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKRoutePlan {
	ArrayList<MKRoute> mRoutes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int index) {
		return index >= 0 && index < mRoutes.size() ? mRoutes.get(index) : null;
	}
}
