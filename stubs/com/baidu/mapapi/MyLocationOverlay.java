// Stand-in for the Baidu map SDK (com.baidu.mapapi): marks the device's own position on a
// MapView, tracked through a LocationClient once enabled.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class MyLocationOverlay extends Overlay {
	private MapView mMapView;
	private LocationClient mClient;
	private GeoPoint mMyLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		mClient.setLocOption(option);
		mClient.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				if (location == null) return;
				mMyLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
				mMapView.invalidate();
			}

			public void onReceivePoi(BDLocation location) {
			}
		});
	}

	public boolean enableMyLocation() {
		mClient.start();
		return true;
	}

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}
}
