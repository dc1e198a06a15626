package com.drataro.sdk.common.security;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * API 전문 암호화 (AES, 키 문자열의 앞 16바이트, 결과는 Base64)
 */
public class SA2Enc {

	public static String encode(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
		byte[] out = cipher.doFinal(plain.getBytes(Charset.forName("UTF-8")));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * 키 문자열 UTF-8 바이트의 앞 16바이트 (모자라면 0 으로 채움)
	 */
	static SecretKeySpec keySpec(String key) {
		byte[] raw = new byte[16];
		byte[] src = key.getBytes(Charset.forName("UTF-8"));
		System.arraycopy(src, 0, raw, 0, Math.min(src.length, raw.length));
		return new SecretKeySpec(raw, "AES");
	}
}
