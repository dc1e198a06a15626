package kr.co.gallevel.common.android;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * 주어진 URL 로 GET 또는 POST 요청을 보내고 그 결과를 등록한 Observer 에게 통보한다.
 * <p>
 * 기본은 POST, 동기식이다. setAsync 로 RequestAsyncHandler 를 지정하면 비동기로 보내고 결과는 그 핸들러를 통해 전달된다.
 */
public class URLRequester {

	protected int statusCode; // 마지막 응답의 http 상태 코드
	protected String message; // 실패 시의 메시지
	private String method;
	private boolean async;
	private IURLRequestObserver observer;
	private RequestAsyncHandler asyncHandler;

	/**
	 * observer 없이 생성한다.
	 */
	public URLRequester() {
		this(null);
	}

	/**
	 * 콜백받을 observer를 설정한다.
	 */
	public URLRequester(IURLRequestObserver observer) {
		this.observer = observer;
		this.method = "POST";
		this.async = false;
	}

	/**
	 * @param method		"GET" 또는 "POST"
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * RequestAsyncHandler 를 지정하면 비동기식, null 이면 다시 동기식이 된다.
	 */
	public void setAsync(RequestAsyncHandler handler) {
		if (handler == null) {
			async = false;
			asyncHandler = null;
		} else {
			async = true;
			asyncHandler = handler;
			asyncHandler.setInfo(this, observer);
		}
	}

	/**
	 * urlString 으로 paramMap 을 form 파라미터로 전송한다. (GET 이면 query 로 붙인다)
	 * @param urlString		요청할 주소
	 * @param paramMap		파라미터, 없으면 null
	 */
	public void submitWithUrl(final String urlString, final Map<String, String> paramMap) {
		this.message = null;
		if (async) {
			new Thread() {
				@Override
				public void run() {
					전송(urlString, paramMap);
				}
			}.start();
			return;
		}
		전송(urlString, paramMap);
	}

	private void 전송(String urlString, Map<String, String> paramMap) {
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try {
			StringBuilder 파라미터 = new StringBuilder();
			if (paramMap != null) {
				Iterator<String> it = paramMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (파라미터.length() > 0) {
						파라미터.append('&');
					}
					파라미터.append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(paramMap.get(key)), "UTF-8"));
				}
			}
			boolean get = "GET".equalsIgnoreCase(method);
			String url = urlString;
			if (get && 파라미터.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + 파라미터;
			}
			Log.i("URLRequest", method + " " + url);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(get ? "GET" : "POST");
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(파라미터.toString().getBytes("UTF-8"));
				out.close();
			}

			statusCode = conn.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				message = conn.getResponseMessage();
				실패();
				return;
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			완료(sb.toString());
		} catch (IOException e) {
			Log.e("URLRequest", e.toString());
			message = e.toString();
			실패();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void 완료(String result) {
		if (async) {
			// AsyncHandler 에게 메시지를 전달
			Message msg = new Message();
			msg.what = 1;
			msg.obj = result;
			asyncHandler.sendMessage(msg);
		} else if (observer != null) {
			observer.finish(this, result);
		}
	}

	private void 실패() {
		if (async) {
			// AsyncHandler 에게 메시지를 전달
			Message msg = new Message();
			msg.what = 0;
			asyncHandler.sendMessage(msg);
		} else if (observer != null) {
			observer.fail(this);
		}
	}
}
