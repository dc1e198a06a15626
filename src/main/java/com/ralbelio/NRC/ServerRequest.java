/*
 * Runs one form POST on its own thread. Each entry of the parameter map becomes a UTF-8 form
 * field, and the status and body are wrapped in an HttpClient BasicHttpResponse for the
 * ResponseHandler. Any exception along the way, including one thrown by the handler itself, is
 * logged and sent to the Handler as a message with result set to fail.
 */
package com.ralbelio.NRC;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

/*
 * 서버로 파라미터를 POST 하고 응답을 ResponseHandler 에 넘기는 쓰레드
 * 요청이 실패하면 Handler 에 "fail" 을 알린다.
 */
public class ServerRequest extends Thread {

	private String url;
	private HashMap<Object, Object> params;
	private ResponseHandler<String> resHandler;
	private Handler handler;

	public ServerRequest(String url, HashMap<Object, Object> params, ResponseHandler<String> resHandler, Handler handler) {
		this.url = url;
		this.params = params;
		this.resHandler = resHandler;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 30 seconds, which ends in the failure path
			// below.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			List<NameValuePair> messageParams = new ArrayList<NameValuePair>();
			for (Map.Entry<Object, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				// Keys go through String.valueOf, so a null key becomes the text null; a null
				// value is passed on as null.
				messageParams.add(new BasicNameValuePair(String.valueOf(entry.getKey()), value == null ? null : value.toString()));
			}
			UrlEncodedFormEntity form = new UrlEncodedFormEntity(messageParams, "UTF-8");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", form.getContentType().getValue());
			form.writeTo(conn.getOutputStream());

			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, conn.getResponseCode(), conn.getResponseMessage());
			// HttpURLConnection throws from getInputStream for error statuses such as 404 or 500,
			// so those replies reach the Handler as fail and never reach the ResponseHandler.
			response.setEntity(new InputStreamEntity(conn.getInputStream(), conn.getContentLength()));
			resHandler.handleResponse(response);
		} catch (Exception e) {
			Log.e("ServerRequest", url, e);
			// 요청 실패도 Handler 에 알려준다
			Message m = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("result", "fail");
			m.setData(b);
			handler.sendMessage(m);
		}
	}
}
