/*
 * Fixes the masking rules of MarkForCreditCard and MarkForTaxSave with one example per input
 * shape.
 */
package kr.co.gallevel.common.tax;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarkTest {

	@Test
	public void creditCardMiddleDigitsHidden() {
		// Text from "=" onwards is dropped and dashes are ignored; the sixteen digits show as four
		// groups with digits seven to twelve turned into X.
		assertEquals("1234-56XX-XXXX-5678", MarkForCreditCard.mark("1234567812345678=2512101"));
		assertEquals("1234-56XX-XXXX-5678", MarkForCreditCard.mark("1234-5678-1234-5678"));
		// Fifteen digits are grouped 4-6-5 and only the middle seven digits are hidden.
		assertEquals("1234-56XXXX-X2345", MarkForCreditCard.mark("123456789012345"));
		assertEquals("12345", MarkForCreditCard.mark("12345"));
		// Input with a letter, or too short, as above, comes back unchanged, and null stays null.
		assertEquals("12a4-5678", MarkForCreditCard.mark("12a4-5678"));
		assertEquals(null, MarkForCreditCard.mark(null));
	}

	@Test
	public void taxSaveNumbersMasked() {
		assertEquals("1234 5678 **** 5678", MarkForTaxSave.mark("1234567812345678"));
		// Thirteen digits keep the first six and mask the last seven.
		assertEquals("123456 *******", MarkForTaxSave.mark("1234567890123"));
		assertEquals("010 **** 5678", MarkForTaxSave.mark("010-1234-5678"));
		assertEquals("011 **** 5678", MarkForTaxSave.mark("0111235678"));
		// Numbers starting "02" take a different grouping from three-digit mobile prefixes,
		// keeping the last four digits.
		assertEquals("02* ** *5678", MarkForTaxSave.mark("0212345678"));
		// Sixteen non-digits are grouped in fours but nothing is masked.
		assertEquals("abcd efgh ijkl mnop", MarkForTaxSave.mark("abcdefghijklmnop"));
		assertEquals("12345", MarkForTaxSave.mark("12345"));
	}
}
