// Stand-in for the Baidu map SDK (com.baidu.mapapi): told of offline map changes; for type
// MKOfflineMap.TYPE_DOWNLOAD_UPDATE, state is the id of the city whose download moved on.
package com.baidu.mapapi;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
