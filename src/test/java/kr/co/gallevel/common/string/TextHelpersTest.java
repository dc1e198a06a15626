/*
 * Pins StringHelper and DataFormat behaviour with worked inputs: replacement, HTML escaping, null
 * defaults, padding, charset round trips, number patterns and fixed-width alignment.
 */
package kr.co.gallevel.common.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TextHelpersTest {

	@Test
	public void stringHelperReplacesEscapesAndPads() {
		assertEquals("a-b-c", StringHelper.replace("a b c", " ", "-"));
		// Inserted text is not searched again: each "a" becomes "aa" once, so "aa" gives "aaaa".
		assertEquals("aaaa", StringHelper.replace("aa", "a", "aa"));
		assertEquals("", StringHelper.replace(null, "a", "b"));
		// The ampersand is escaped before the angle brackets, so an existing "&lt;" becomes
		// "&amp;lt;".
		assertEquals("&amp;lt;&lt;b&gt;", StringHelper.delHTML("&lt;<b>"));
		assertEquals("x", StringHelper.nvl(null, "x"));
		assertEquals("007", StringHelper.lpad("7", 3, "0"));
		// The pad string is added whole: two "ab" go in before "7", giving five characters, not
		// three.
		assertEquals("abab7", StringHelper.lpad("7", 3, "ab"));
		// The Hangul character takes three of the five positions, so only two zeros are added.
		assertEquals("00가", StringHelper.getLPad("가", 5, "0"));
		assertEquals("한글", StringHelper.ascToKsc(StringHelper.kscToAsc("한글")));
		assertEquals("d", StringHelper.ascToUtf(null, "d"));
		assertEquals("", StringHelper.ascToUtf("", "d"));
	}

	@Test
	public void dataFormatFormatsNumbersAndAligns() {
		assertEquals("1,234,567", DataFormat.format(1234567L, "#,##0"));
		assertEquals("3.50", DataFormat.format(3.5, "0.00"));
		// "가A" counts as three positions here and overwrites the first three of "12345", leaving
		// "45"; right alignment keeps "12".
		assertEquals("가A45", DataFormat.format("가A", "12345", DataFormat.ALIGN_LEFT));
		assertEquals("12가A", DataFormat.format("가A", "12345", DataFormat.ALIGN_RIGHT));
		// Centering "abc" in ten positions starts it at index 3, keeping "012" before it and
		// "6789" after it.
		assertEquals("012abc6789", DataFormat.format("abc", "0123456789", DataFormat.ALIGN_CENTER));
		assertEquals("toolong", DataFormat.format("toolong", "12", DataFormat.ALIGN_LEFT));
		try {
			// An align value outside the three constants throws IllegalArgumentException.
			DataFormat.format("a", "12345", 9);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
