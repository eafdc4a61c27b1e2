// Stand-in for the Baidu map SDK (com.baidu.mapapi): the overlay that shows a route on a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	private MapView mMapView;
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
		mMapView = mapView;
	}

	public void setData(MKRoute route) {
		mRoute = route;
		mMapView.invalidate();
	}

	public MKRoute getRoute() {
		return mRoute;
	}
}
