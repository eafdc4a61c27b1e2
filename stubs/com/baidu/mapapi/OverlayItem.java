// Stand-in for the Baidu map SDK (com.baidu.mapapi): one marked point of an ItemizedOverlay.
package com.baidu.mapapi;

public class OverlayItem {
	private GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		// title and snippet show only in a popup, which nothing draws here
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
