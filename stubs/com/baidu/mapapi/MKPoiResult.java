// Stand-in for the Baidu map SDK (com.baidu.mapapi): the places a place search found.
// The app never makes that search; the list is empty.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}
}
