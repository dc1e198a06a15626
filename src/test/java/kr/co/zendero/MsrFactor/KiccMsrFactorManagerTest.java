/*
 * Checks that KiccReaderModule downloads reader factors for the current Build.MODEL from
 * StandInServer and stores them in the "kicc.ini" preferences. The end flag reaches the test
 * through the static callback set in setUp. Each download() builds a new module, starts the fetch
 * and idles the main looper until a flag arrives or 15 s pass. The tests change the model with
 * ShadowBuild to reach the per-vendor file, a prefix match inside it, the default entry, and a
 * broken file.
 */
package kr.co.zendero.MsrFactor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kicc.module.KiccReaderModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KiccMsrFactorManagerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the module writes, read back to check what was stored.
	 */
	private final SharedPreferences ini = app.getSharedPreferences("kicc.ini", 0);
	/**
	 * Each onEnd flag in arrival order; download() clears it so index 0 is this run's flag.
	 */
	private final List<Boolean> ends = new ArrayList<>();

	@Before
	public void setUp() {
		StandInServer.start();
		// Registered once per test; the static callback collects every later onEnd into ends.
		KiccReaderModule.setOnKiccReaderFactorCb(ends::add);
	}

	/** Downloads the factors for the current model and returns onEnd's flag. */
	private boolean download() throws InterruptedException {
		ends.clear();
		KiccReaderModule module = new KiccReaderModule();
		module.setKiccReaderFactor(app, 0);
		module.getReaderFactor();
		long end = System.currentTimeMillis() + 15000;
		while (ends.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Throws IndexOutOfBoundsException if no flag arrived within the 15 s.
		return ends.get(0);
	}

	@Test
	public void factorsOfModelOrDefaultStored() throws Exception {
		assertEquals(true, download()); // Robolectric's model "robolectric", factor_etc.xml
		assertEquals("robolectric", ini.getString("modelcode", ""));
		// Values from the factor_etc.xml entry chosen for the model "robolectric".
		assertEquals(26000, ini.getInt("frequency", 0));
		assertEquals(120, ini.getInt("frequencygab", 0));
		assertEquals("SINGLE", ini.getString("reserve2", ""));
		assertEquals("13", ini.getString("reserve3", ""));

		ShadowBuild.setModel("SHW-M110S"); // factor_ss.xml, entry SHW-M110 matches the model's start
		assertEquals(true, download());
		assertEquals("SHW-M110", ini.getString("modelcode", ""));
		assertEquals(700, ini.getInt("frequencyR", 0));

		ShadowBuild.setModel("SHV-E210S"); // no entry: default
		assertEquals(true, download());
		assertEquals("default", ini.getString("modelcode", ""));
		assertEquals(27000, ini.getInt("frequency", 0));
		// Read with default -1, so 0 shows the default entry wrote frequencyR as 0 rather than
		// leaving the earlier 700.
		assertEquals(0, ini.getInt("frequencyR", -1));
	}

	@Test
	public void badFactorFileFails() throws Exception {
		// Serves a factor file that stops mid-element, so parsing fails.
		StandInServer.route("svc.msrvendor.example", "/MSR/1307/factor_kt.xml",
				ex -> StandInServer.reply(ex, 200, "text/xml", "<msrfactors><msrfactor><modelcode>KM-S2"));
		ShadowBuild.setModel("KM-S200");
		// The broken file makes the download end with false.
		assertEquals(false, download());
	}
}
