/*
 * Checks each VAN result class's reading of its response table: which key and value mean success,
 * which key gives the message and that values are trimmed. It also checks what each class stores
 * when there is no response, a failure marker under its status key and a message. map() builds the
 * table from key/value pairs.
 */
package kr.co.gallevel.common.van;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class VanResultTest {

	/**
	 * Pairs up the arguments as key, value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Hashtable<String, String> map(String... kv) {
		Hashtable<String, String> m = new Hashtable<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void approvalCodesAndMessages() {
		// "0000" under 응답코드 is success, and the surrounding spaces of " 123 " are trimmed on get.
		KCPVanResult kcp = new KCPVanResult(map("응답코드", "0000", "승인번호", " 123 "), null);
		assertTrue(kcp.isResultOk());
		assertEquals("123", kcp.get("승인번호"));
		// Any other code fails, and the message comes from 응답메세지2, trimmed.
		kcp = new KCPVanResult(map("응답코드", "8001", "응답메세지2", " 한도초과 "), null);
		assertFalse(kcp.isResultOk());
		assertEquals("한도초과", kcp.getMessage());

		assertTrue(new KISVanResult(map("Status", "0000")).isResultOk());
		KISVanResult kis = new KISVanResult(map("Status", "1001", "NOTICE", "거절"));
		assertEquals("거절", kis.getMessage());
		// With no NOTICE entry the message is an empty string, not null.
		assertEquals("", new KISVanResult(map("Status", "1001")).getMessage());

		// KSNet marks success with "O" rather than a numeric code.
		assertTrue(new KSNetVanResult(map("Status", "O"), null).isResultOk());
		assertEquals("오류", new KSNetVanResult(map("Status", "X", "Message1", "오류"), null).getMessage());

		assertTrue(new NiceVanResult(map("Res_Code", "0000")).isResultOk());
		assertEquals("실패", new NiceVanResult(map("Res_Code", "1", "Message", "실패")).getMessage());

		assertTrue(new SmartroVanResult(map("Res_Code", "0000")).isResultOk());
		// A table without Res_Code is a failure, and the message comes from 출력메시지.
		SmartroVanResult smartro = new SmartroVanResult(map("출력메시지", "코드없음"));
		assertFalse(smartro.isResultOk());
		assertEquals("코드없음", smartro.getMessage());

		// Built with true and a null message: getMessage gives "" and the result stays OK after a
		// put.
		CommonVanResult common = new CommonVanResult(true, null);
		assertEquals("", common.getMessage());
		common.put("k", "v");
		assertTrue(common.isResultOk());
	}

	@Test
	public void noResponseIsAFailureWithItsMarker() {
		// A null table is a failure: "-1" is stored as the response code and the given text
		// becomes the message.
		KCPVanResult kcp = new KCPVanResult(null, "통신오류");
		assertFalse(kcp.isResultOk());
		assertEquals("-1", kcp.get("응답코드"));
		assertEquals("통신오류", kcp.getMessage());
		KISVanResult kis = new KISVanResult(null);
		assertFalse(kis.isResultOk());
		// The message is also stored under Message1 in the table.
		assertEquals(kis.getMessage(), kis.get("Message1"));
		assertEquals("-1", kis.get("Status"));
		KSNetVanResult ksnet = new KSNetVanResult(null, null);
		// With no table KSNet stores "X", its failure code, and a null message reads back as "".
		assertEquals("X", ksnet.get("Status"));
		assertEquals("", ksnet.getMessage());
		assertEquals("-1", new NiceVanResult(null).get("Res_Code"));
		SmartroVanResult smartro = new SmartroVanResult(null);
		assertFalse(smartro.isResultOk());
		// Smartro stores the same message under the Message key.
		assertEquals(smartro.getMessage(), smartro.get("Message"));
	}
}
