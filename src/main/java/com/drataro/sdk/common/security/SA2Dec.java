package com.drataro.sdk.common.security;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;

/**
 * API 전문 복호화 (SA2Enc 의 반대)
 */
public class SA2Dec {

	/**
	 * @throws Exception Base64 나 AES 복호화가 안 될 때 (암호화되지 않은 응답)
	 */
	public static String decrypt(String encoded, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SA2Enc.keySpec(key));
		byte[] out = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
		return new String(out, Charset.forName("UTF-8"));
	}
}
