/*
 * Tests CommonUtils' conversions between hex strings and byte or char arrays, and its splitting of
 * hex messages into fields at separator bytes.
 */
package kicc.hijack.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommonUtilsTest {

	@Test
	public void hexConversions() {
		assertArrayEquals(new byte[] { 0x02, (byte) 0xAB, 0x7F }, CommonUtils.dbHexToByteArray("02AB7F"));
		assertArrayEquals(new char[] { 0x1C, 0xFF }, CommonUtils.dbHexToCharArray("1CFF"));
		// The count argument limits the output: only the first 2 of 3 bytes are converted, in
		// lowercase.
		assertEquals("02ab", CommonUtils.dbByteArrayToHexIn(new byte[] { 0x02, (byte) 0xAB, 0x7F }, 2));
		assertEquals("1cff", CommonUtils.dbCharArrayToHexIn(new char[] { 0x1C, 0xFF }, 2));
		assertNull(CommonUtils.dbHexToByteArray(""));
		assertNull(CommonUtils.dbByteArrayToHexIn(new byte[0], 0));
		// "AB" is 10 * 16 + 11 = 171; any length other than two gives 0.
		assertEquals(171, CommonUtils.Hex2ToInt("AB"));
		assertEquals(0, CommonUtils.Hex2ToInt("ABC"));
	}

	@Test
	public void fieldSplittingBySeparators() {
		// Three fields, each pair of hex digits one byte, separated by the byte 1C.
		String msg = "31321C33341C3536";
		assertEquals("3132", CommonUtils.parsingMSG(msg, 1));
		assertEquals("3334", CommonUtils.parsingMSG(msg, 2));
		// Asking for field 5 of 3 gives the last field.
		assertEquals("3536", CommonUtils.parsingMSG(msg, 5));
		// separators only count on byte boundaries
		assertEquals("01C2", CommonUtils.parsingMSG("01C2", 1));
		String si = "41420F43440F";
		assertEquals("4142", CommonUtils.parsingSIMSG(si, 1));
		assertEquals("4344", CommonUtils.parsingSIMSG(si, 2));
		// The trailing 0F leaves an empty third field.
		assertEquals("", CommonUtils.parsingSIMSG(si, 3));
	}
}
