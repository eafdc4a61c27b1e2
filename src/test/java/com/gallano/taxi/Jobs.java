package com.gallano.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEPartner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

import stubserver.StubServers;

/** What the job tests share: the stub servers, waiting on the app's threads, a registered driver. */
public final class Jobs {
	private static int next = 0;

	public static MainApp app() {
		StubServers.startForTests();
		// Robolectric's media player plays nothing: every sound is given a short length instead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's calls run on their own threads). */
	public static void until(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
		}
		fail("timed out waiting for " + what);
	}

	/** A fresh 11-digit mobile, unique in this JVM (the stub server keeps its drivers for the run). */
	public static String newMobile() {
		return String.format("139%04d%04d", (int) (ProcessHandle.current().pid() % 10000), ++next);
	}

	/** Registers a driver on the API server and logs it in, kept as LoginActivity keeps it (ONLINE). */
	public static CEPartner loggedInDriver() {
		MainApp app = app();
		String mobile = newMobile();
		call(c -> CoreLayer.getInstance().doPartnerRegister(c, app.mCoreData,
				AppUtils.getDoPartnerRegisterParams("Company", "C123456", "A12345", mobile, "Driver", "123456", "")));
		CoreMsg login = call(c -> CoreLayer.getInstance().doPartnerLogin(c, app.mCoreData,
				AppUtils.getUserLoginParams(mobile, "123456")));
		assertEquals(200, login.mEventCode);
		app.getAppData().mPartner = (CEPartner) login.mEventObject;
		app.getAppData().changeDriverStatus(app, "ONLINE");
		app.getAppData().saveDefault_info(app);
		return app.getAppData().mPartner;
	}

	/** One core call, answered synchronously in this thread. */
	public static CoreMsg call(java.util.function.Consumer<CoreMsgListener> command) {
		CoreMsg[] answer = new CoreMsg[1];
		command.accept(msg -> answer[0] = msg);
		return answer[0];
	}
}
