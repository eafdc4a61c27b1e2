/*
 * Drives OfflineMapActivity under Robolectric and works only on the first row of its city list.
 * start() keeps the list in cities, and row(), text() and click() read or tap views in that row.
 * They idle the main looper first or after, so posted updates land before anything is checked. The
 * first test takes the city's map through check, download, pause, resume, install and confirmed
 * delete, reading the state text, toasts and the installed flag in shared preferences. The second
 * leaves storage unmounted and expects the download to be refused.
 */
package com.gallano.taxi.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Offline city maps. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobTest {
	/**
	 * Set by start(); every helper reads it, so start() must run before row(), text() or click().
	 */
	private ListView cities;

	// The cities are listed; Beijing's map downloads, pauses, resumes, is checked and deleted
	@Test
	public void offlineMaps() {
		// Storage must read as mounted for the download to start; downloadNeedsStorage shows the
		// refusal without this.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainApp app = Jobs.app();
		// The driver's city is set before the screen is built, and the first row is then expected
		// to be that city with its size.
		app.getAppData().getDriverGeo().mCity = "北京市";
		start();
		assertEquals(6, cities.getAdapter().getCount());
		assertEquals("北京市(45M)", text(R.id.city_tv));
		assertEquals("未安装", text(R.id.state_tv));
		// Tapping the row's upper part reveals its lower part with the check, switch and delete
		// buttons.
		click(R.id.upper_ll);
		assertEquals(View.VISIBLE, row().findViewById(R.id.lower_ll).getVisibility());
		click(R.id.check_btn);
		assertEquals("尚未下载该城市的离线地图", ShadowToast.getTextOfLatestToast());
		click(R.id.switch_btn);
		// Advancing the looper clock 350 ms lets the download's posted progress run; at that point
		// the text shows 30%.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
		assertEquals("正在下载30%", text(R.id.state_tv));
		// A second press pauses; after another full second idle the text still reads 30%, so
		// nothing moved while paused.
		click(R.id.switch_btn);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("暂停下载30%", text(R.id.state_tv));
		click(R.id.check_btn);
		assertEquals("离线地图尚未下载完成", ShadowToast.getTextOfLatestToast());
		// A third press resumes, and within one second the map reaches installed and the switch
		// button is disabled.
		click(R.id.switch_btn);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("已安装", text(R.id.state_tv));
		assertFalse(row().findViewById(R.id.switch_btn).isEnabled());
		assertTrue(installed(app));
		click(R.id.check_btn);
		assertEquals("离线地图已安装完成，可以正常使用", ShadowToast.getTextOfLatestToast());
		click(R.id.delete_btn);
		// Delete asks first; only the dialog's positive button resets the row and clears the
		// installed flag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("未安装", text(R.id.state_tv));
		assertFalse(installed(app));
	}

	// Without external storage no download starts
	@Test
	public void downloadNeedsStorage() {
		// The storage state is not set here, so it stays at the test environment's default, which
		// this test expects to block the download.
		Jobs.app();
		start();
		click(R.id.upper_ll);
		click(R.id.switch_btn);
		assertEquals("未检测到SD卡，无法下载离线地图", ShadowToast.getTextOfLatestToast());
		// Idling a full second shows that no download was started in the background.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("未安装", text(R.id.state_tv));
	}

	private void start() {
		// setup() runs the activity through create, start and resume; only the list view is kept.
		cities = Robolectric.buildActivity(OfflineMapActivity.class, new Intent(Jobs.app(), OfflineMapActivity.class))
				.setup().get().findViewById(R.id.city_lv);
	}

	// The first row (Beijing) as the list shows it now
	private View row() {
		// Pending posts such as adapter refreshes run first, so the child shown reflects the
		// latest state.
		shadowOf(getMainLooper()).idle();
		return cities.getChildAt(0);
	}

	private String text(int id) {
		return ((TextView) row().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		row().findViewById(id).performClick();
		// Idle after the click so its effects, toasts and refreshes included, are in place before
		// the next check.
		shadowOf(getMainLooper()).idle();
	}

	private static boolean installed(MainApp app) {
		// Reads false when the flag was never written.
		return app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_offlinemap_installed", false);
	}
}
