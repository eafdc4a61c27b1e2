// Stand-in for the Baidu map SDK (com.baidu.mapapi): route search. With no map server here, a
// driving search answers one plan whose route runs straight from the start point to the end.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	private static int sPoiPageCapacity = 10;

	private MKSearchListener mListener;
	// 0 time first, 1 distance first, 2 fee first; a straight route is the same for each
	private int mDrivingPolicy = 0;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return manager != null;
	}

	// places per page of a place search
	public static void setPoiPageCapacity(int capacity) {
		sPoiPageCapacity = capacity;
	}

	public int setDrivingPolicy(int policy) {
		mDrivingPolicy = policy;
		return 0;
	}

	/**
	 * Answers the listener on the main thread, as the SDK does once its server replies. Returns
	 * -1 when a node has no point (this stand-in does not look up place names).
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (mListener == null || start == null || end == null || start.pt == null || end.pt == null) return -1;
		final MKDrivingRouteResult result = new MKDrivingRouteResult();
		MKRoutePlan plan = new MKRoutePlan();
		MKRoute route = new MKRoute();
		route.mStart = start.pt;
		route.mEnd = end.pt;
		plan.mRoutes.add(route);
		result.mPlans.add(plan);
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}
}
