// Stand-in for the Baidu location SDK (com.baidu.location): one fix, taken from the host's own
// location and, when the client asks for addresses, its geocoder.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {
	private double mLatitude;
	private double mLongitude;
	private String mAddrStr;
	private String mCity;

	BDLocation(Location location, Address address) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		if (address != null) {
			mCity = address.getLocality();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) sb.append(address.getAddressLine(i));
			mAddrStr = sb.toString();
		}
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getCity() {
		return mCity;
	}
}
