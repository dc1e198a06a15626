/*
 * Exercises KiccReaderModule's magnetic reader path (type 0) against Ed824Reader. A Proxy records
 * each callback as "name:args", and await idles the main looper until a matching call appears. The
 * tests cover a swipe read, a short frame, eject and replug, and the battery mapping reached by
 * calling msrcallback directly.
 */
package kicc.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Ed824Reader;

@RunWith(RobolectricTestRunner.class)
public class KiccReaderModuleTest {

	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final KiccReaderModule module = new KiccReaderModule();

	/** Records each listener call as "name:arg,arg". */
	private KiccReaderModule.OnKiccReaderCb recorder() {
		// A dynamic proxy answers every listener method without naming them; a call with no
		// arguments records as "name:".
		return (KiccReaderModule.OnKiccReaderCb) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { KiccReaderModule.OnKiccReaderCb.class }, (proxy, method, args) -> {
					StringBuilder sb = new StringBuilder(method.getName()).append(':');
					for (int i = 0; args != null && i < args.length; i++) {
						sb.append(i > 0 ? "," : "").append(args[i]);
					}
					calls.add(sb.toString());
					return null;
				});
	}

	/** Idles the main looper until a call starting with prefix arrives after index from. */
	private int await(String prefix, int from) throws InterruptedException {
		// Gives up after 15 seconds; idle runs only tasks already due, and the 20 ms sleep gives
		// the reader time to post more.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = from; i < calls.size(); i++) {
				if (calls.get(i).startsWith(prefix)) {
					return i;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + prefix + " in " + calls);
	}

	@After
	public void stop() {
		// Stops the reader after each test.
		module.stopReader();
	}

	@Test
	public void msrReaderReadsSwipedCard() throws Exception {
		// Level 46 maps to 4 bars; the version and serial fields are empty, hence "onGetBat:4,,".
		Ed824Reader.battery(46);
		Ed824Reader.plug();
		module.setOnKiccReaderCb(recorder());
		module.setKiccReaderModule(RuntimeEnvironment.getApplication(), 0);
		assertTrue(module.startReader());

		// onInit is the first call, and the battery calls come before onReadyOk.
		int i = await("onReadyOk", 0);
		assertEquals("onInit:초기화 중입니다.", calls.get(0));
		assertTrue(calls.subList(0, i).contains("onGetBat:4,,"));
		assertTrue(calls.subList(0, i).contains("onReaderBatMsg:배터리 4/4"));

		Ed824Reader.swipe("9410123456789012", "2712");
		int d = await("onGetDisplayCardNo", i);
		// The displayed number keeps the =2712 expiry.
		assertEquals("onGetDisplayCardNo:9410123456789012=2712", calls.get(d));
		int s = await("onGetScratchCardNo", d);
		// Scratch, encrypted data and PSN follow in this order; the scratch number is prefixed M.
		assertEquals(List.of("onGetScratchCardNo:M,9410123456789012=2712", "onGetEncData:9410123456789012=2712",
				"onGetPsn:" + Ed824Reader.PSN), calls.subList(s, s + 3));
		assertEquals(Ed824Reader.PSN, module.getPSN());
	}

	@Test
	public void msrReaderShortFrameAndEject() throws Exception {
		Ed824Reader.plug();
		module.setOnKiccReaderCb(recorder());
		module.setKiccReaderModule(RuntimeEnvironment.getApplication(), 0);
		module.startReader();
		int i = await("onReadyOk", 0);

		// A bad swipe asks for the card again.
		Ed824Reader.swipeError();
		i = await("onReaderMsg:다시 카드를 읽혀주세요.", i);

		// Unplugging gives onReaderEject, and plugging the reader back in reaches onReadyOk again.
		Ed824Reader.unplug();
		i = await("onReaderEject", i);
		Ed824Reader.plug();
		await("onReadyOk", i);
	}

	@Test
	public void msrBatteryLevels() {
		module.setOnKiccReaderCb(recorder());
		// Feeds levels straight to the reader callback, so no reader is needed; 10 is passed as
		// the length.
		for (String level : new String[] { "99", "46", "45", "44", "43", "42", "41" }) {
			module.msrcallback.onMsrReader(10, level);
		}
		// 99 means running without power; 46 gives 4, 45 and 44 give 3, 43 and 42 give 2, and 41
		// gives 1 with an empty message.
		assertEquals(List.of("onGetBat:99,,", "onReaderBatMsg:전원없이 동작중", "onGetBat:4,,", "onReaderBatMsg:배터리 4/4",
				"onGetBat:3,,", "onReaderBatMsg:배터리 3/4", "onGetBat:3,,", "onReaderBatMsg:배터리 3/4",
				"onGetBat:2,,", "onReaderBatMsg:배터리 2/4", "onGetBat:2,,", "onReaderBatMsg:배터리 2/4",
				"onGetBat:1,,", "onReaderBatMsg:"), calls);
	}
}
