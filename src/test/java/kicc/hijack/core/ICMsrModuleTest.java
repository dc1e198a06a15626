/*
 * Exercises KiccReaderModule's IC reader path (type 1) against Ed944Reader. A dynamic Proxy
 * records each callback as "name:args" in calls, and await idles the main looper and scans calls
 * from a given index. One test follows reader start, battery and serial reports, a card read, an
 * eject, an unreadable card and an unplugged reader. The other follows a speed check that stores
 * new settings and an authentication that clears the reader's need for it.
 */
package kicc.hijack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kicc.module.KiccReaderModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Ed944Reader;
import standin.ReaderConfig;
import standin.StandInServer;

/** The IC reader (type 1) path of KiccReaderModule against the stand-in ED-944. */
@RunWith(RobolectricTestRunner.class)
public class ICMsrModuleTest {

	/**
	 * The proxy adds to this list while await reads it.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final KiccReaderModule module = new KiccReaderModule();
	private final Context ctx = RuntimeEnvironment.getApplication();

	private void start() {
		// The proxy implements every listener method without naming them; arguments are joined
		// with commas, and a call with no arguments records as "name:".
		module.setOnKiccReaderCb((KiccReaderModule.OnKiccReaderCb) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { KiccReaderModule.OnKiccReaderCb.class }, (proxy, method, args) -> {
					StringBuilder sb = new StringBuilder(method.getName()).append(':');
					for (int i = 0; args != null && i < args.length; i++) {
						sb.append(i > 0 ? "," : "").append(args[i]);
					}
					calls.add(sb.toString());
					return null;
				}));
		// Type 1 selects the IC reader.
		module.setKiccReaderModule(ctx, 1);
		assertTrue(module.startReader());
	}

	/** Runs the main looper (its clock no faster than real time) until a call starting with prefix comes after from. */
	private int await(String prefix, int from) throws InterruptedException {
		// Gives up after 30 seconds, listing every call seen.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The scan includes index from itself, so a call that an earlier await returned can
			// match again.
			for (int i = from; i < calls.size(); i++) {
				if (calls.get(i).startsWith(prefix)) {
					return i;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + calls);
	}

	@After
	public void stop() {
		// Stopping and unplugging after each test leaves no reader for the next one.
		module.stopReader();
		Ed944Reader.unplug();
	}

	@Test
	public void readerStateCardReadEjectAndSilence() throws Exception {
		// Level 47 is reported as 4 bars, together with the version and serial given here.
		Ed944Reader.plug(47, "1.02", "ED94412345");
		start();
		int i = await("onGetBat", 0);
		// These three calls come in this order, straight after onGetBat.
		assertEquals(List.of("onGetBat:4,1.02,ED94412345", "onReaderBatMsg:배터리 4/4", "onGetPsn:ED94412345"),
				calls.subList(i, i + 3));

		assertTrue(module.startCardReading("01", 1004, "0123456789", "I"));
		i = await("onReadyOk:카드를 읽어주세요", i);
		i = await("onReaderMsg:IC카드를 넣어주세요", i);
		// The EMV call expected below carries these card bytes followed by more bytes that the
		// module appends.
		String emv = "5A0894101234567890125F2403271231";
		Ed944Reader.insertCard("9410123456789012", "2712", emv);
		// in marks the start of the read; the list below covers in to i inclusive, eight calls.
		int in = await("onICDetectStart", i);
		i = await("onReadingComplete", in);
		assertEquals(List.of("onICDetectStart:", "onByICCard:", "onReadingStart:", "onGetDisplayCardNo:9410123456789012",
				"onGetScratchCardNo:I,9410123456789012=2712", "onGetEncData:9410123456789012=2712",
				"onGetEmvData:" + emv + "9F02060000000010049F1C0A30313233343536373839", "onReadingComplete:"),
				calls.subList(in, i + 1));

		Ed944Reader.removeCard();
		i = await("onReaderEject", i);
		// After the eject, the reader reports its battery again while it waits.
		i = await("onGetBat", i); // 다시 대기

		module.startCardReading("01", 1004, "0123456789", "I");
		// A card with no EMV data ends in onIcError.
		Ed944Reader.insertCard("9410123456789012", "2712", null);
		i = await("onIcError:IC 카드를 읽을 수 없습니다", i);

		// With the reader unplugged, a read ends in onCommError.
		Ed944Reader.unplug();
		module.startCardReading("01", 1004, "0123456789", "I");
		await("onCommError", i);
	}

	@Test
	public void speedCheckStoresWorkingSettingsAndAuthenticationClearsNeedAuth() throws Exception {
		// The server collects the settings reports that the speed check sends.
		StandInServer.start();
		ReaderConfig.reports.clear();
		SharedPreferences ini = ctx.getSharedPreferences("ICMSR.ini", Context.MODE_PRIVATE);
		// Presets 16, 16, true and 210, which the speed check replaces with 8, 8, false and 110.
		ini.edit().putInt("Sampling", 16).putInt("pSampling", 16).putBoolean("PI", true).putInt("intv", 210).commit();
		Ed944Reader.plug(99, "1.02", "ED94412345");
		// The reader now asks for authentication.
		Ed944Reader.needAuth();
		start();

		// Mode 1 runs the speed check; a stop code of 0 is success.
		assertTrue(module.setICMSRmode(1));
		int i = await("onSpeedCheckStart", 0);
		i = await("onSpeedCheckStop", i);
		assertEquals("onSpeedCheckStop:0", calls.get(i));
		assertEquals(List.of(8, 8, false, 110), List.of(ini.getInt("Sampling", 0), ini.getInt("pSampling", 0),
				ini.getBoolean("PI", true), ini.getInt("intv", 0)));
		// The report arrives later, so it is polled for up to 3000 times 10 ms.
		for (int k = 0; k < 3000 && ReaderConfig.reports.isEmpty(); k++) {
			Thread.sleep(10);
		}
		assertEquals("8", ReaderConfig.reports.get(0).get("tryRSampling"));

		// Back in mode 0, a restart shows the battery report and then onNeedAuth.
		module.setICMSRmode(0);
		module.startReader();
		i = await("onGetBat:99,1.02,ED94412345", i);
		i = await("onNeedAuth", i);
		assertTrue(module.setICMSRmode(2));
		i = await("onAuthStart", i);
		i = await("onAuthStop", i);
		assertEquals("onAuthStop:0", calls.get(i));
		module.setICMSRmode(0);
		module.startReader();
		i = await("onGetPsn", i);
		// After authentication, nothing from onGetPsn onward asks for it again.
		assertFalse(calls.subList(i, calls.size()).contains("onNeedAuth:"));
	}
}
