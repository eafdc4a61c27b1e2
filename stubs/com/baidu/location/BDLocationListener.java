// Stand-in for the Baidu location SDK (com.baidu.location): receives the fixes of a
// LocationClient; a null location means no fix could be made.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	// answers to a place request, which the app never makes
	void onReceivePoi(BDLocation location);
}
