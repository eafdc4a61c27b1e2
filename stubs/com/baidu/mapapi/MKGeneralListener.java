// Stand-in for the Baidu map SDK (com.baidu.mapapi): told when the key is refused.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetPermissionState(int iError);
}
