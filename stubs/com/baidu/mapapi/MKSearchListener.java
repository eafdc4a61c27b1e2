// Stand-in for the Baidu map SDK (com.baidu.mapapi): receives the results of MKSearch; the
// int arguments are error codes, 0 for success.
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetAddrResult(MKAddrInfo result, int iError);

	void onGetBusDetailResult(MKBusLineResult result, int iError);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

	void onGetPoiDetailSearchResult(int type, int iError);

	void onGetPoiResult(MKPoiResult result, int type, int iError);

	void onGetRGCShareUrlResult(String url, int iError);

	void onGetSuggestionResult(MKSuggestionResult result, int iError);

	void onGetTransitRouteResult(MKTransitRouteResult result, int iError);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);
}
