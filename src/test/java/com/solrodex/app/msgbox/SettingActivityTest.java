/*
 * Checks that SettingActivity shows the stored noti_flag "N" as unchecked and sends the changed
 * checkbox when the activity stops. It also checks that the server-confirmed "Y" lands in prefs
 * and in the device record, and that a reopened activity shows the box checked.
 */
package com.solrodex.app.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import com.drataro.sdk.api.request.PmsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PmsApi;

/** The stored notification flag is shown, and the checkbox is sent with SetConfig on stop. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends PmsTestBase {

	@SuppressWarnings("deprecation")
	@Test
	public void showsStoredFlagAndSendsNewOneOnStop() throws Exception {
		// register returns the appUserId that PmsApi.device looks up below.
		String appUserId = register("setting-" + System.nanoTime());
		prefs.putString("noti_flag", "N");

		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		CheckBoxPreference box = (CheckBoxPreference) c.get().findPreference("noti_flag");
		assertFalse(box.isChecked());
		box.setChecked(true);
		// Sending happens on stop, so the controller is paused and then stopped; prefs change only
		// after the server replies, hence the wait.
		c.pause().stop();
		waitFor(() -> "Y".equals(prefs.getString("noti_flag")));
		assertEquals("Y", PmsApi.device(appUserId).getString("notiFlag"));
		// msgFlag is also "Y", although only the notiFlag checkbox was changed.
		assertEquals("Y", PmsApi.device(appUserId).getString("msgFlag"));

		// the flag the server confirmed shows next time
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) again.findPreference("noti_flag")).isChecked());
	}
}
