/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding. Both methods use the
 * caller's key and build the same IV, so CBC_Decode reverses CBC_Encode when given the same key.
 * Each method catches every checked crypto exception, logs its name under the tag SwipeLib, prints
 * the stack trace and returns null, so callers must check for null.
 */
package com.seldelia.manager;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CBC256Cipher {
	/**
	 * The input length must be a multiple of 16 bytes because NoPadding adds none; otherwise
	 * doFinal throws IllegalBlockSizeException and the method returns null. The output is the same
	 * length as the input, so 32 bytes in gives 32 bytes out.
	 */
	public static byte[] CBC_Encode(byte[] key, byte[] plainText) {
		byte[] cipherText = null;
		// fixed IV holding the bytes 0..15
		byte fxiv[] = new byte[16];
		fxiv[1] = 1;
		fxiv[2] = 2;
		fxiv[3] = 3;
		fxiv[4] = 4;
		fxiv[5] = 5;
		fxiv[6] = 6;
		fxiv[7] = 7;
		fxiv[8] = 8;
		fxiv[9] = 9;
		fxiv[10] = 10;
		fxiv[11] = 11;
		fxiv[12] = 12;
		fxiv[13] = 13;
		fxiv[14] = 14;
		fxiv[15] = 15;
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(fxiv);
		// AES needs a 16, 24 or 32 byte key; any other length makes init throw
		// InvalidKeyException, which ends in a null result.
		SecretKeySpec newKey = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
			cipherText = cipher.doFinal(plainText);
		} catch (InvalidKeyException e) {
			Log.e("SwipeLib", "InvalidKeyException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.e("SwipeLib", "NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.e("SwipeLib", "NoSuchPaddingException");
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("SwipeLib", "InvalidAlgorithmParameterException");
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.e("SwipeLib", "IllegalBlockSizeException");
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e("SwipeLib", "BadPaddingException");
			e.printStackTrace();
		} // end catch
		return cipherText;
	}
	/**
	 * Uses DECRYPT_MODE with the same IV bytes as CBC_Encode, so the same key is needed to recover
	 * the data; the output is as long as the input.
	 */
	public static byte[] CBC_Decode(byte[] key, byte[] cipherText) {
		byte[] decrypted = null;
		// fixed IV holding the bytes 0..15
		byte fxiv[] = new byte[16];
		fxiv[1] = 1;
		fxiv[2] = 2;
		fxiv[3] = 3;
		fxiv[4] = 4;
		fxiv[5] = 5;
		fxiv[6] = 6;
		fxiv[7] = 7;
		fxiv[8] = 8;
		fxiv[9] = 9;
		fxiv[10] = 10;
		fxiv[11] = 11;
		fxiv[12] = 12;
		fxiv[13] = 13;
		fxiv[14] = 14;
		fxiv[15] = 15;
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(fxiv);
		SecretKeySpec newKey = new SecretKeySpec(key, "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
			// No padding is checked here, so a wrong key produces different bytes rather than an
			// exception.
			decrypted = cipher.doFinal(cipherText);
		} catch (InvalidKeyException e) {
			Log.e("SwipeLib", "InvalidKeyException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.e("SwipeLib", "NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.e("SwipeLib", "NoSuchPaddingException");
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("SwipeLib", "InvalidAlgorithmParameterException");
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.e("SwipeLib", "IllegalBlockSizeException");
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e("SwipeLib", "BadPaddingException");
			e.printStackTrace();
		} // end catch
		return decrypted;
	}

}
