// Stand-in for the Baidu location SDK (com.baidu.location): the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps = false;
	String mAddrType = "";
	String mCoorType = "gcj02";
	boolean mDisableCache = false;
	int mPoiNumber = 3;
	float mPoiDistance = 500;
	boolean mPoiExtraInfo = false;
	int mScanSpan = 0;

	// false: the network provider only
	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	// "all" asks for the address and city of each fix
	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	// coordinates are passed on as the host gives them, whatever type is set
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	// each answer is read from the host afresh, so there is no cache to skip
	public void disableCache(boolean disable) {
		mDisableCache = disable;
	}

	// places reported through onReceivePoi, which the app never requests
	public void setPoiNumber(int number) {
		mPoiNumber = number;
	}

	public void setPoiDistance(float distance) {
		mPoiDistance = distance;
	}

	public void setPoiExtraInfo(boolean extraInfo) {
		mPoiExtraInfo = extraInfo;
	}

	// asked-for milliseconds between fixes; here the host's updates set the pace
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
