// Stand-in for the Baidu map SDK (com.baidu.mapapi): one route of a search result.
package com.baidu.mapapi;

public class MKRoute {
	GeoPoint mStart;
	GeoPoint mEnd;

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}
}
