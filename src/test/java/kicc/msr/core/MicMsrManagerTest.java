package kicc.msr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicMsrManagerTest {

	private MicMsrManager manager;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		MsrKiccModule.tmpcontext = RuntimeEnvironment.getApplication();
		manager = new MicMsrManager();
		manager.msgEvent2.addEventHandler((sender, args) -> events.add(args.getMessage()));
		MicMsrManager.recognizedText = "";
		MicMsrManager.ReadDataLen = 0;
	}

	private void keys(String keys) {
		for (char key : keys.toCharArray()) {
			manager.keyReady(key);
		}
	}

	/** Feeds a status frame and parses it as retRunData(99) does; returns its result. */
	private int status(String frame) {
		events.clear();
		keys(frame);
		return manager.retRunData(99);
	}

	@Test
	public void keyReadyFraming() {
		keys(" 1B A A1 "); // no key, keys before the first 'A' and blanks are dropped
		assertEquals("AA1", MicMsrManager.recognizedText);
		assertEquals(3, MicMsrManager.ReadDataLen);

		MicMsrManager.recognizedText = "";
		MicMsrManager.ReadDataLen = 0;
		keys("AB1"); // second key not 'A': the frame goes
		assertEquals("", MicMsrManager.recognizedText);
		keys("ABA");
		assertEquals("A", MicMsrManager.recognizedText);

		keys("A" + "1".repeat(254)); // 256 keys fit
		assertEquals(256, MicMsrManager.ReadDataLen);
		keys("2"); // the 257th clears the frame
		assertEquals(0, MicMsrManager.ReadDataLen);
		assertEquals("", MicMsrManager.recognizedText);
	}

	@Test
	public void statusFrameBatteryAndVersion() {
		String psn = "454438323456303030303031"; // hex of ED824V000001
		assertEquals(0, status("AAAA00B05AABC4579" + psn + "BBBBB"));
		assertEquals(List.of("ED824V000001", "DISPLAYBATTERY"), events);
		assertEquals(5, MicMsrManager.readerVer);
		assertEquals(45, manager.getReaderBattPer());
		assertTrue(manager.getMSRChargeFlag()); // version > 3: below 47 and below 80
		assertEquals("", MicMsrManager.recognizedText);

		status("AAAA00B05AABC4685BBBBB"); // below 47 but 80 and up: on outside power
		assertEquals(99, manager.getReaderBattPer());
		assertFalse(manager.getMSRChargeFlag());

		status("AAAA00B03AABC4534BBBBB"); // versions 2, 3: 45 / 34 and below
		assertTrue(manager.getMSRChargeFlag());
		assertEquals(45, manager.getReaderBattPer());
		status("AAAA00B03AABC4435BBBBB");
		assertFalse(manager.getMSRChargeFlag());
		assertEquals(99, manager.getReaderBattPer());
		status("AAAA00B03AABC0020BBBBB"); // 00: no alert
		assertFalse(manager.getMSRChargeFlag());

		status("AAAABC**#CD**1044579"); // "**#CD**": version 8 after it, battery 14 after AABC
		assertEquals(4, MicMsrManager.readerVer);
		assertEquals(45, manager.getReaderBattPer());
		assertTrue(manager.getMSRChargeFlag());
		status("AAAABC**#CD**1XY4579");
		assertEquals(6, MicMsrManager.readerVer);
		status("AAAA00BX5AABC4579BBBBB");
		assertEquals(0, MicMsrManager.readerVer);

		assertEquals(-2, status("AAAA00B05BBBBB")); // no battery: 99
		assertEquals(99, manager.getReaderBattPer());
		assertEquals(List.of("DISPLAYBATTERY"), events);

		assertEquals(1, status("AAAA00B05AABC45")); // cut short after AABC, or "####": dropped
		assertEquals(1, status("AAAA00B05AABC4579####"));
		assertEquals(1, status("AAAABC**#CD**10445")); // the battery 14 after AABC is cut short
		assertEquals(List.of(), events);
		assertEquals(0, MicMsrManager.ReadDataLen);
	}
}
