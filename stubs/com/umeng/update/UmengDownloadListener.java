// Stand-in for the Umeng update SDK (com.umeng.update): told when a new version's download ends
// (0 failed, 1 done). This stand-in never downloads.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
