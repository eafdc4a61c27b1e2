// Stand-in for the Umeng analytics SDK (com.umeng.analytics): crash reporting. With no
// analytics server here, a crash is written to the log and then handed to the handler that
// was in place before.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void onError(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashLogger) return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(context.getPackageName(), previous));
	}

	private static class CrashLogger implements Thread.UncaughtExceptionHandler {
		private String mPackage;
		private Thread.UncaughtExceptionHandler mPrevious;

		CrashLogger(String packageName, Thread.UncaughtExceptionHandler previous) {
			mPackage = packageName;
			mPrevious = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e("MobclickAgent", "crash in " + mPackage + " on " + thread.getName(), ex);
			if (mPrevious != null) mPrevious.uncaughtException(thread, ex);
		}
	}
}
