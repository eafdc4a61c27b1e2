// Stand-in for the Baidu map SDK (com.baidu.mapapi): offline city maps. It knows a few cities;
// a download moves on by 10% every 100 ms on the main looper (no data is fetched) and keeps
// each city's state in a small file "<cityID>.dat" ("status ratio") under BaiduMapSdk on
// external storage, where every instance and a later scan read it.
package com.baidu.mapapi;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	static final long STEP_MS = 100;

	private static final MKOLSearchRecord[] CITIES = {
		new MKOLSearchRecord(131, "北京市", 45600000), new MKOLSearchRecord(289, "上海市", 38200000),
		new MKOLSearchRecord(257, "广州市", 29700000), new MKOLSearchRecord(340, "深圳市", 24900000),
		new MKOLSearchRecord(218, "武汉市", 21300000), new MKOLSearchRecord(75, "成都市", 19800000)};

	private BMapManager mManager;
	private MKOfflineMapListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private HashMap<Integer, Runnable> mDownloads = new HashMap<Integer, Runnable>();

	public boolean init(BMapManager manager, MKOfflineMapListener listener) {
		mManager = manager;
		mListener = listener;
		return manager != null;
	}

	// Returns how many cities have offline data on this device.
	public int scan() {
		int n = 0;
		for (MKOLSearchRecord city : CITIES) {
			if (stateFile(city.cityID).exists()) n++;
		}
		return n;
	}

	// Cities whose name starts with the given one ("上海" finds 上海市); null when none does.
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord city : CITIES) {
			if (name != null && name.length() > 0 && city.cityName.startsWith(name)) found.add(city);
		}
		return found.isEmpty() ? null : found;
	}

	// null when the city was never downloaded (or was removed).
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		MKOLSearchRecord city = findCity(cityID);
		File f = stateFile(cityID);
		if (city == null || !f.exists()) return null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String[] values = reader.readLine().trim().split(" ");
			reader.close();
			MKOLUpdateElement element = new MKOLUpdateElement();
			element.cityID = cityID;
			element.cityName = city.cityName;
			element.size = city.size;
			element.status = Integer.parseInt(values[0]);
			element.ratio = Integer.parseInt(values[1]);
			return element;
		} catch (Exception e) {
			return null;
		}
	}

	// Starts or resumes a download; false for an unknown or finished city or a stopped engine.
	public boolean start(final int cityID) {
		MKOLUpdateElement element = getUpdateInfo(cityID);
		if (findCity(cityID) == null || mManager == null || !mManager.mStarted
				|| (element != null && element.status == MKOLUpdateElement.FINISHED)) return false;
		if (mDownloads.containsKey(cityID)) return true;
		save(cityID, MKOLUpdateElement.DOWNLOADING, element == null ? 0 : element.ratio);
		Runnable step = new Runnable() {
			public void run() {
				MKOLUpdateElement current = getUpdateInfo(cityID);
				// paused or removed meanwhile, perhaps through another instance
				if (current == null || current.status != MKOLUpdateElement.DOWNLOADING) {
					mDownloads.remove(cityID);
					return;
				}
				int ratio = Math.min(100, current.ratio + 10);
				save(cityID, ratio == 100 ? MKOLUpdateElement.FINISHED : MKOLUpdateElement.DOWNLOADING, ratio);
				if (ratio == 100) mDownloads.remove(cityID);
				else mHandler.postDelayed(this, STEP_MS);
				if (mListener != null) mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
			}
		};
		mDownloads.put(cityID, step);
		mHandler.postDelayed(step, STEP_MS);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement element = getUpdateInfo(cityID);
		if (element == null || (element.status != MKOLUpdateElement.DOWNLOADING
				&& element.status != MKOLUpdateElement.WAITING)) return false;
		cancel(cityID);
		save(cityID, MKOLUpdateElement.SUSPENDED, element.ratio);
		return true;
	}

	// Its listener hears no more; downloads under way go on.
	public void destroy() {
		mListener = null;
	}

	public boolean remove(int cityID) {
		cancel(cityID);
		return stateFile(cityID).delete();
	}

	private void cancel(int cityID) {
		Runnable step = mDownloads.remove(cityID);
		if (step != null) mHandler.removeCallbacks(step);
	}

	private static MKOLSearchRecord findCity(int cityID) {
		for (MKOLSearchRecord city : CITIES) {
			if (city.cityID == cityID) return city;
		}
		return null;
	}

	// Read on every call: tests may swap the external storage folder.
	private static File stateFile(int cityID) {
		return new File(new File(Environment.getExternalStorageDirectory(), "BaiduMapSdk"), cityID + ".dat");
	}

	private static void save(int cityID, int status, int ratio) {
		File f = stateFile(cityID);
		f.getParentFile().mkdirs();
		try {
			FileWriter writer = new FileWriter(f);
			writer.write(status + " " + ratio);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
