/*
 * Filled by CommandGrabOrder: mInfo and mUser stay null when the answer lacks their parts, so
 * readers must check them.
 */
package com.gartetia.taxi.core.entity;

// An order with the passenger's details
public class CEOrderInfo {
	public static class Info {
		public double mUserLatitude = 0;
		public double mUserLongitude = 0;
		public String mUserPos = "";
		public double mUserDistance = 0; // 米
		public String mUserMsg = "";
		public String mUserAudio = ""; // 语音url
	}

	public static class User {
		public String mMobile = "";
	}

	public CEOrder mOrder;
	public Info mInfo;
	public User mUser;
}
