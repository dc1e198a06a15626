package kr.co.gallevel.common.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requester 가 LOGIN_FAIL 을 받았을 때 보내는 재로그인 요청.
 * <p>
 * Requester 와 같은 서버의 Command 주소로 로그인 커맨드를 보내고, 그 결과를 observer(Requester)의
 * finish 또는 fail 로 알린다. 비동기이면 별도 쓰레드에서 보낸다.
 */
public class RequesterForKeepLogined {

	private IConfig config;
	private HttpClient httpClient; // Requester 와 같은 HttpClient (세션 쿠키를 함께 쓴다)
	private IRequest2Observer observer;
	private boolean async;

	public RequesterForKeepLogined(IConfig config, HttpClient httpClient, IRequest2Observer observer) {
		this.config = config;
		this.httpClient = httpClient;
		this.observer = observer;
		this.async = false;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	/**
	 * 로그인 커맨드를 서버로 전송한다.
	 * @param params		로그인 커맨드명, 아이디, 패스워드
	 */
	public void submitWithParameters(final Map<String, String> params) {
		if (async) {
			new Thread() {
				@Override
				public void run() {
					전송(params);
				}
			}.start();
			return;
		}
		전송(params);
	}

	private void 전송(Map<String, String> params) {
		String url = "https://" + config.getServerIp() + ":" + config.getServerPort() + "/"
				+ config.getAppName() + "/" + "Command";
		Log.i("RequestForKeepLogined", url);

		ArrayList<BasicNameValuePair> messageParams = new ArrayList<BasicNameValuePair>();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			messageParams.add(new BasicNameValuePair(key, params.get(key)));
		}

		String result;
		BufferedReader in = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(messageParams, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
		} catch (Exception e) {
			Log.e("RequestForKeepLogined", e.toString(), e);
			if (observer != null) {
				observer.fail(this);
			}
			return;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		if (observer != null) {
			observer.finish(this, result);
		}
	}
}
