// Stand-in for the Baidu location SDK (com.baidu.location): the driver's position comes from
// the host's own LocationManager (GPS, when the option opens it, and network). While started,
// each new fix of the host reaches the listeners on the main thread; requestLocation answers
// with the newest fix the host knows, or null when it knows none.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private LocationManager mManager;
	private Geocoder mGeocoder;
	private LocationClientOption mOption = new LocationClientOption();
	private ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;

	private LocationListener mUpdates = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	// Every fix the host reports is passed on; the host decides how often fixes come.
	public void start() {
		if (mStarted) return;
		mStarted = true;
		for (String provider : providers()) {
			mManager.requestLocationUpdates(provider, 0, 0, mUpdates, Looper.getMainLooper());
		}
	}

	public void stop() {
		if (!mStarted) return;
		mStarted = false;
		mManager.removeUpdates(mUpdates);
	}

	// 0 when the request was taken, 1 when the client is not started.
	public int requestLocation() {
		if (!mStarted) return 1;
		Location newest = null;
		for (String provider : providers()) {
			Location location = mManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
		}
		final Location fix = newest;
		mHandler.post(new Runnable() {
			public void run() {
				deliver(fix);
			}
		});
		return 0;
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<String>();
		List<String> all = mManager.getAllProviders();
		if (mOption.mOpenGps && all.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
		if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
		return providers;
	}

	private void deliver(Location location) {
		BDLocation result = null;
		if (location != null) {
			Address address = null;
			if ("all".equals(mOption.mAddrType) && Geocoder.isPresent()) {
				try {
					List<Address> found = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (found != null && !found.isEmpty()) address = found.get(0);
				} catch (IOException e) {
					// no address for this fix
				}
			}
			result = new BDLocation(location, address);
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(result);
		}
	}
}
