// Stand-in for the Baidu location SDK (com.baidu.location): the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps = false;
	String mAddrType = "";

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
	}

	// each answer is read from the host afresh, so there is no cache to skip
	public void disableCache(boolean disable) {
	}

	// places reported through onReceivePoi, which the app never requests
	public void setPoiNumber(int number) {
	}

	public void setPoiDistance(float distance) {
	}

	public void setPoiExtraInfo(boolean extraInfo) {
	}

	// asked-for milliseconds between fixes; here the host's updates set the pace
	public void setScanSpan(int scanSpan) {
	}
}
