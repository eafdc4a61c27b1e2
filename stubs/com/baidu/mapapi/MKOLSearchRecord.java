// Stand-in for the Baidu map SDK (com.baidu.mapapi): a city of the offline map list.
package com.baidu.mapapi;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	// bytes of the city's offline data
	public int size;

	MKOLSearchRecord(int cityID, String cityName, int size) {
		this.cityID = cityID;
		this.cityName = cityName;
		this.size = size;
	}
}
