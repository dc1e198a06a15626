package com.drataro.sdk.push.mqtt;

import com.drataro.sdk.common.util.CLog;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 자체 서명 인증서를 쓰는 서버(API, MQTT SSL)에 연결하기 위한 SSLSocketFactory
 */
public class SelfSignedSocketFactory {

	/**
	 * @param protocol SSLContext 프로토콜 (예: "TLS")
	 * @return 서버 인증서를 검증하지 않는 SSLSocketFactory, 만들지 못하면 null
	 */
	public static SSLSocketFactory selfSignedSocketFactory(String protocol) {
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
			SSLContext context = SSLContext.getInstance(protocol);
			context.init(null, trustAll, new java.security.SecureRandom());
			return context.getSocketFactory();
		} catch (Exception e) {
			CLog.e("selfSignedSocketFactory:" + e.getMessage());
			return null;
		}
	}
}
