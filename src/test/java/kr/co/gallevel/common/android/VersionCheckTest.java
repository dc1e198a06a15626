/*
 * Checks that VersionCheck compares the version StorePage serves against the installed versionName
 * and reports one of three results through IVersionCheckObserver. check() sets the served version,
 * runs 최신버전여부확인실행(), and idles the main looper until the observer has fired or about 10 s have
 * passed.
 */
package kr.co.gallevel.common.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StorePage;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private VersionCheck.Result result;
	private String version;

	private void check(String storeVersion) throws Exception {
		StandInServer.start();
		StorePage.version = storeVersion;
		// Cleared so the polling loop waits for this run's answer instead of seeing the previous
		// one.
		result = null;
		new VersionCheck(RuntimeEnvironment.getApplication(), new IVersionCheckObserver() {
			public void result(VersionCheck.Result r, String targetVersion) {
				result = r;
				version = targetVersion;
			}
		}).최신버전여부확인실행();
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void tearDown() {
		// Restores the served version to "1.0" so later tests see the default store page.
		StorePage.version = "1.0";
	}

	@Test
	public void comparesTheStoreVersionWithTheInstalledOne() throws Exception {
		check("1.0"); // the manifest's versionName
		assertEquals(VersionCheck.Result.버전같음, result);
		check("1.1");
		assertEquals(VersionCheck.Result.버전다름, result);
		assertEquals("1.1", version);
		check(null); // the page is missing
		assertEquals(VersionCheck.Result.버전얻기실패, result);
		// A missing page gives an empty target version, not null.
		assertEquals("", version);
	}
}
