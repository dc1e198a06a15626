/*
 * Downloads the reader settings for the device model through KiccReaderModule's factor request,
 * then checks what is written to the ICMSR.ini preferences. The ends list gathers each result that
 * the factor callback reports, and download waits for one new entry per request.
 */
package kicc.hijack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kicc.module.KiccReaderModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.ReaderConfig;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ICMsrFactorManagerTest {

	private final List<Boolean> ends = new CopyOnWriteArrayList<>();

	/**
	 * Notes the entry count n, starts the request, then idles the main looper with 10 ms sleeps,
	 * up to 1000 rounds, until entry n appears. If none arrives, ends.get(n) throws.
	 */
	private boolean download(KiccReaderModule module) throws InterruptedException {
		int n = ends.size();
		assertTrue(module.getReaderFactor());
		for (int k = 0; k < 1000 && ends.size() == n; k++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ends.get(n);
	}

	@Test
	public void icFactorDownloadStoresTheModelsSettingsOrFails() throws Exception {
		StandInServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		KiccReaderModule module = new KiccReaderModule();
		KiccReaderModule.setOnKiccReaderFactorCb(ends::add);
		// Type 1 selects the IC reader settings.
		module.setKiccReaderFactor(ctx, 1);

		ShadowBuild.setModel("SHV-E210");
		assertTrue(download(module));
		// The request went out over https.
		assertEquals("https", ReaderConfig.factorScheme);
		SharedPreferences ini = ctx.getSharedPreferences("ICMSR.ini", Context.MODE_PRIVATE);
		// The ten settings stored for model SHV-E210, read back with defaults that differ from the
		// expected values.
		assertEquals(List.of("1", 16, 16, true, 44100, 44100, "1", 210, 15, "0"),
				List.of(ini.getString("set", ""), ini.getInt("Sampling", 0), ini.getInt("pSampling", 0),
						ini.getBoolean("PI", false), ini.getInt("Sendfreq", 0), ini.getInt("Recvfreq", 0),
						ini.getString("RM", ""), ini.getInt("intv", 0), ini.getInt("vol", 0), ini.getString("SIG", "")));

		// An unknown model makes the download report false and leaves the stored settings as they
		// were: pSampling is still 16.
		ShadowBuild.setModel("Unknown Phone");
		assertEquals(false, download(module));
		assertEquals(16, ini.getInt("pSampling", 0));
	}
}
