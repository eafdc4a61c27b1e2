/*
 * Robolectric tests of screens that only display data or lead to other screens: MoreActivity's
 * labels and each entry's next screen, AboutActivity's call, and the pages the rank and activities
 * web views load.
 */
package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gartetia.taxi.core.entity.CEPartner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens that only show or lead on: more, about, rank and activities. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	// The driver's name and the app's version are shown, each entry opens its screen, the update check answers
	@Test
	public void more() throws Exception {
		CEPartner partner = Jobs.loggedInDriver();
		MoreActivity a = start(MoreActivity.class);
		assertEquals(partner.mName, text(a, R.id.userCenter_tv));
		assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, text(a, R.id.version_tv));
		// Parallel arrays: entry i leads to screen i with recommend type i, e.g.
		// recommendDriver_tv opens RecommendActivity with "Driver".
		int[] entries = { R.id.userCenter_ll, R.id.activeCenter_tv, R.id.offlineMap_tv, R.id.recommendDriver_tv,
				R.id.recommendPassenger_tv, R.id.feedback_tv, R.id.about_tv };
		Class<?>[] screens = { SettingActivity.class, ActiveActivity.class, OfflineMapActivity.class, RecommendActivity.class,
				RecommendActivity.class, FeedbackActivity.class, AboutActivity.class };
		String[] types = { null, null, null, "Driver", "User", null, null };
		for (int i = 0; i < entries.length; i++) {
			a.findViewById(entries[i]).performClick();
			// Each started intent is taken off the queue, so each pass sees only the one from its
			// own click.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getStringExtra("recommend_type"));
		}
		a.findViewById(R.id.updateCheck_ll).performClick();
		// The check runs in the background, hence the wait for its toast.
		Jobs.until("the update check", () -> "您当前使用的已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	// The customer service number is called
	@Test
	public void aboutCalls() {
		AboutActivity a = start(AboutActivity.class);
		a.findViewById(R.id.call_tv).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Calls directly with ACTION_CALL rather than opening the dialer.
		assertEquals("tel:4000000000", call.getDataString());
	}

	// The rank page is asked for with the driver's mobile; the activities page is loaded
	@Test
	public void rankAndActivities() {
		CEPartner partner = Jobs.loggedInDriver();
		WebView rank = start(RankActivity.class).findViewById(R.id.rank_wb);
		// The rank page's URL carries the logged-in driver's mobile.
		assertEquals("https://www.taxi-rank.example/m/rank.php?mobile=" + partner.mMobile, shadowOf(rank).getLastLoadedUrl());
		WebView active = start(ActiveActivity.class).findViewById(R.id.active_wb);
		assertEquals("http://m.taxi.example/list.php?type=partner", shadowOf(active).getLastLoadedUrl());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> screen) {
		// Each screen gets an explicit intent built on the test application.
		return Robolectric.buildActivity(screen, new Intent(Jobs.app(), screen)).setup().get();
	}
}
