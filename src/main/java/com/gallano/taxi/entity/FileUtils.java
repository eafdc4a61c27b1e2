package com.gallano.taxi.entity;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders on external storage and the file work done in them.
 */
public class FileUtils {
	private static final String SDCardRoot = Environment.getExternalStorageDirectory().getPath();
	private static final String AppRootPath = SDCardRoot + File.separator + "taxi";

	// 抢单中的订单语音
	public static final String AppTempFilePath = AppRootPath + File.separator + "temp";
	// 抢到的订单语音
	public static final String AppAudioFilePath = AppRootPath + File.separator + "audio";
	// 常驻广播语音
	public static final String AppBroadcastAudioFilePath = AppRootPath + File.separator + "broadcast";
	// 头像和打车卡照片
	public static final String AppPhotoFilePath = AppRootPath + File.separator + "photo";
	// 离线地图数据
	public static final String BaiduOfflineMapRootPath = SDCardRoot + File.separator + "BaiduMapSdk";

	// The screens write into these folders directly, so they are made when the class loads.
	static {
		new File(AppTempFilePath).mkdirs();
		new File(AppAudioFilePath).mkdirs();
		new File(AppBroadcastAudioFilePath).mkdirs();
		new File(AppPhotoFilePath).mkdirs();
	}

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Writes the whole stream to path/name, making the folder if needed, and closes the stream.
	 */
	public static void writeFileFromStream(String path, String name, InputStream in) throws IOException {
		new File(path).mkdirs();
		OutputStream out = new FileOutputStream(new File(path, name));
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Copies srcPath/srcName to dstPath/dstName. A missing source copies nothing.
	 */
	public static void copyFile(String srcPath, String srcName, String dstPath, String dstName) {
		File src = new File(srcPath, srcName);
		if (!src.isFile())
			return;
		try {
			writeFileFromStream(dstPath, dstName, new FileInputStream(src));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// An empty file in the folder, for the camera to write into.
	public static void createFile(String path, String name) {
		new File(path).mkdirs();
		try {
			new File(path, name).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Deletes the files directly in the folder.
	public static void deleteFile(String path) {
		deleteFilesExcept(path, null);
	}

	public static void deleteFile(String path, String name) {
		new File(path, name).delete();
	}

	// Deletes the files directly in the folder, all but the one named keep.
	public static void deleteFilesExcept(String path, String keep) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile() && !f.getName().equals(keep))
				f.delete();
		}
	}

	/**
	 * Deletes everything under the folder, subfolders too. The folder itself stays, since the
	 * screens write into it again.
	 */
	public static void deleteDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				deleteDirectory(f.getPath());
			f.delete();
		}
	}
}
