// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map view of a layout. It draws no
// tiles; it keeps the centre, zoom level, traffic layer and overlays the app sets.
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private MapController mController = new MapController(this);
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private boolean mTraffic = false;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	public GeoPoint getMapCenter() {
		return mController.mCenter;
	}

	public int getZoomLevel() {
		return mController.mZoom;
	}
}
