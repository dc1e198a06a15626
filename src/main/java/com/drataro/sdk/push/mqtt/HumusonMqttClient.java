package com.drataro.sdk.push.mqtt;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;

/**
 * MqttClient 에 keep-alive 용 PING 요청(reqPing)을 더한 클라이언트
 */
public class HumusonMqttClient extends MqttClient {

	/** PINGRESP 대기 시간 (ms) */
	private static final long PING_TIMEOUT = 30 * 1000;

	public HumusonMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		super(serverURI, clientId, persistence);
		// PINGREQ 를 직접 보낼 수 있는 클라이언트로 교체 (아직 연결 전이므로 닫고 다시 만든다)
		aClient.close();
		aClient = new PingAsyncClient(serverURI, clientId, persistence);
	}

	/**
	 * 브로커에 PINGREQ 를 보내고 PINGRESP 를 기다린다.
	 * 
	 * @throws MqttException
	 *             연결이 끊겼거나 응답이 없을 때
	 */
	public void reqPing() throws MqttException {
		((PingAsyncClient) aClient).ping().waitForCompletion(PING_TIMEOUT);
	}

	private static class PingAsyncClient extends MqttAsyncClient {

		PingAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
			super(serverURI, clientId, persistence);
		}

		MqttToken ping() throws MqttException {
			MqttToken token = new MqttToken(getClientId());
			comms.sendNoWait(new MqttPingReq(), token);
			return token;
		}
	}
}
