/*
 * Checks CBC256Cipher against the JCE's AES/CBC/NoPadding, using a 32-byte key and an IV of bytes
 * 0 to 15, which the matching ciphertext shows it uses. It also checks that bad input returns null
 * rather than throwing.
 */
package com.seldelia.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CBC256CipherTest {

	@Test
	public void aesCbcWithTheFixedIvRoundTrips() throws Exception {
		byte[] key = "0123456789abcdef0123456789abcdef".getBytes("US-ASCII");
		// 32 ASCII bytes make two whole AES blocks, as NoPadding requires.
		byte[] plain = "card 4111111111111111 =2512 ....".getBytes("US-ASCII");
		byte[] iv = new byte[16];
		for (int i = 0; i < 16; i++) {
			iv[i] = (byte) i;
		}
		Cipher reference = Cipher.getInstance("AES/CBC/NoPadding");
		reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		byte[] encoded = CBC256Cipher.CBC_Encode(key, plain);
		assertArrayEquals(reference.doFinal(plain), encoded);
		assertArrayEquals(plain, CBC256Cipher.CBC_Decode(key, encoded));
		// no padding: a length off the block size, or a bad key, gives null
		assertNull(CBC256Cipher.CBC_Encode(key, new byte[15]));
		assertNull(CBC256Cipher.CBC_Decode(new byte[5], encoded));
	}
}
