// Stand-in for the Umeng update SDK (com.umeng.update): the update check. No update server
// serves this app here, so a check finds no newer version (status 1), or gives status 2 when
// checks are kept to Wi-Fi and the device is not on it. It never downloads, so neither the
// auto popup nor the download listener is ever used.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static boolean sOnlyWifi = true;
	private static UmengUpdateListener sUpdateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setOnDownloadListener(UmengDownloadListener listener) {
	}

	// Answers the listener on the main thread, as after a server reply.
	public static void update(Context context) {
		final UmengUpdateListener listener = sUpdateListener;
		if (listener == null) return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		final int status = sOnlyWifi && (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) ? 2 : 1;
		final UpdateResponse response = new UpdateResponse();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onUpdateReturned(status, response);
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		new AlertDialog.Builder(context).setTitle("发现新版本 " + updateInfo.version)
				.setMessage(updateInfo.updateLog).setPositiveButton("确定", null).show();
	}
}
