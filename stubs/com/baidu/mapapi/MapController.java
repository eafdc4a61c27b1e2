// Stand-in for the Baidu map SDK (com.baidu.mapapi): moves and zooms a MapView; the view reads
// the centre and level back through getMapCenter and getZoomLevel.
package com.baidu.mapapi;

public class MapController {
	public static final int MIN_ZOOM = 3;
	public static final int MAX_ZOOM = 18;

	private MapView mMapView;
	GeoPoint mCenter;
	int mZoom = 12;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mCenter = point;
		mMapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
		return mZoom;
	}

	/**
	 * Picks the closest level at which the spans fit the view; at level z one pixel covers
	 * 360 / (256 * 2^z) degrees. An unmeasured view counts as one 256-pixel tile.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int px = Math.min(mMapView.getWidth(), mMapView.getHeight());
		if (px <= 0) px = 256;
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && Math.max(latSpanE6, lonSpanE6) > px * 360e6 / (256L << zoom)) zoom--;
		setZoom(zoom);
	}
}
