// Stand-in for the Baidu map SDK (com.baidu.mapapi): the download state of one offline city.
package com.baidu.mapapi;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	public int size;
	// one of the constants above
	public int status;
	// percent downloaded
	public int ratio;
}
