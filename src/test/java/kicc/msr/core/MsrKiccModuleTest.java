package kicc.msr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsrKiccModuleTest {

	private final MsrKiccModule module = new MsrKiccModule();

	@Test
	public void keyInCard() {
		module.mInitData();
		assertFalse(module.SetKeyIn("", "2712"));
		assertEquals(2, module.getReaderType());
		assertEquals("\u001c2712", MsrKiccModule.strMsrData);

		assertTrue(module.SetKeyIn("9410123456789012", "2712"));
		assertEquals("9410123456789012=2712", module.getTrack2());
		assertEquals("", module.getCardNo()); // no card was read
		assertEquals("000000000000", module.getPSN());

		module.SetKeyIn("5310123456789012", "2801"); // a new key-in replaces the cached track 2
		assertEquals("5310123456789012=2801", module.getTrack2());
	}

	@Test
	public void readerMessagesAndReadCard() {
		List<String> states = new ArrayList<>();
		MsrKiccModule.tmpcontext = RuntimeEnvironment.getApplication();
		module.setOnMsrReaderCb((code, message) -> states.add(code + ":" + message));
		module.sethdMain();
		module.mInitData();
		module.setReaderType(1);
		assertEquals("000000000000", module.getPSN()); // nothing read yet

		for (String message : new String[] { "C", "ED824V000001", "ReRead", "9410123456789012=2712?" }) {
			module.eventReceived(this, new MsgEventArgs(message));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("6:카드정보 수신 중입니다.", "12:ED824V000001", "4:다시 카드를 읽혀주세요.", "7:카드 번호를 확인하세요."), states);
		assertEquals("9410123456789012=2712", module.getCardNo());
		assertEquals("9410123456789012=2712", module.getTrack2());
		// a key-in after the read gives the keyed card, not the read one
		module.SetKeyIn("5310123456789012", "2801");
		assertEquals("5310123456789012=2801", module.getTrack2());
		assertEquals("", module.getCardNo());

		module.mInitData();
		module.eventReceived(this, new MsgEventArgs("9410123456789012\u0000\u0000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("9410123456789012", module.getCardNo()); // cut at the NUL, no '=': kept whole
	}
}
