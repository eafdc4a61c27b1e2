// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map engine manager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	// error passed to the listener when init gets no key
	public static final int PERMISSION_KEY_ERROR = 300;

	private String mKey;
	// offline downloads start only while the engine runs
	boolean mStarted = false;

	public BMapManager(Context context) {
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		mKey = strKey;
		if (strKey == null || strKey.length() == 0) {
			if (listener != null) listener.onGetPermissionState(PERMISSION_KEY_ERROR);
			return false;
		}
		return true;
	}

	public boolean start() {
		mStarted = mKey != null && mKey.length() > 0;
		return mStarted;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}
}
