package kr.co.gallevel.common.android;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버로 http 요청을 보내고 그 결과를 등록한 Observer 에게 통보한다.
 * <p>
 * 서버가 LOGIN_FAIL 을 돌려주면 RequesterForKeepLogined 로 재로그인한 뒤 원래 요청을 다시 보낸다.
 */
public class Requester implements IRequest2Observer {

	private static HttpClient httpClient;
	private boolean async;
	private String message; // 비동기 실패 시 getMessage 로 전달되는 메시지
	private IConfig config; // 서버 주소와 재로그인용 아이디, 패스워드를 제공한다.
	private IRequestObserver observer;
	private RequestAsyncHandler asyncHandler;
	private RequesterForKeepLogined reLoginRequest;
	private String 파라미터로그인커맨드명;
	private String 파라미터아이디명;
	private String 파라미터패스워드명;
	
	private Map<String, String> sourceParamMap; // 재 로그인시 재활용 하기 위함
	
	static {
		if (httpClient == null) {
			// 여러 요청(비동기, 재로그인)이 동시에 쓰므로 쓰레드 안전한 연결 관리자를 쓴다.
			HttpParams params = new BasicHttpParams();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	        HttpConnectionParams.setConnectionTimeout(params, 30000); // Timeout Limit
	        HttpConnectionParams.setSoTimeout(params, 30000); // Socket Timeout
		}
	}
	
	/**
	 * observer 없이 생성한다.
	 */
	public Requester(IConfig config) {
		this.config = config;
		this.observer = null;
		this.async = false;
		파라미터로그인커맨드명 = "LoginCommand";
		파라미터아이디명 = "userId";
		파라미터패스워드명 = "userPassword";
		this.reLoginRequest = new RequesterForKeepLogined(config, httpClient, this);
	}
	
	
	/**
	 * 콜백받을 observer를 설정한다.
	 * <p>
	 * 해당 observer 의 finish 를 콜백받으므로 이를 구현해야 한다.
	 * @param observer
	 */
	public Requester(IConfig config, IRequestObserver observer) {
		this.config = config;
		this.observer = observer;
		this.async = false;
		this.reLoginRequest = new RequesterForKeepLogined(config, httpClient, this);
		파라미터로그인커맨드명 = "LoginCommand";
		파라미터아이디명 = "userId";
		파라미터패스워드명 = "userPassword";
	}
	
	
	public void setParameterLoginCommandName(String 로그인커맨드명) {
		 this.파라미터로그인커맨드명 = 로그인커맨드명;
	}

	public void setParameterIDName(String 아이디명) {
		 this.파라미터아이디명 = 아이디명;
	}

	public void setParameterPasswordName(String 패스워드명) {
		 this.파라미터패스워드명 = 패스워드명;
	}


	public String getMessage() {
		return message;
	}


	public boolean isAsync() {
		return async;
	}

	/**
	 * <pre>
	 * setAsync 를 통해 비동기식을 사용 할 수 있다.
	 * 
	 * 기본은 synchronize 방식으로 호출 된다.
	 * 만일, asynchronize 방식으로 호출 하겠다면 setAsync 를 호출 해야 한다.
	 * null 을 지정하면 다시 synchronize 방식이 된다.
	 * </pre>
	 * 
	 * @param handler		RequestAsyncHandler 를 상속받은 핸들러 객체를 지정한다.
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
		reLoginRequest.setAsync(async);
	}
	
	/**
	 * 설정된 서버의 Command 주소로 메시지를 전송한다.
	 * <p>
	 * 1) 인자로 넘어온 Map 객체를 서버로 전송한다.
	 * <p>
	 * 2) Server 로부터 되돌아온 JSONObject 형식의 메시지를 등록된 observer 에게 콜백시킨다. 
	 * <br>
	 * observer 의 finish 메소드를 구현 해야 한다.
	 * @param params		필요한 파라미터 리스트를 map 형태로 가진다.
	 */
	public void submitWithParameters(Map<String, String> params) {
		
		this.sourceParamMap = params;
		
		this.message = null;
		
		String connIP = config.getServerIp();
    	String connPort = config.getServerPort();
    	String appName = config.getAppName();
    	String commandPath = "Command";   	
    	String url = "https://" + connIP + ":" + connPort + "/" + appName + "/" + commandPath;

    	ArrayList<BasicNameValuePair> messageParams = new ArrayList<BasicNameValuePair>();
		Iterator<String> it = params.keySet().iterator();
		String key = "";
		String value = "";
		
		Log.i("Request", url);
		
		while(it.hasNext()){			
			key = it.next();
			value = params.get(key);
			messageParams.add(new BasicNameValuePair(key, value));
			// 패스워드 값은 로그에 남기지 않는다.
			Log.i("Request key,value", key + "," + (key != null && key.equals(파라미터패스워드명) ? "****" : value));
		}
		BufferedReader in = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(messageParams,"UTF-8");
			httpPost.setEntity(formEntity);
			
			HttpResponse response;
			HttpEntity responseEntity;
			
			Log.i("Request", "execute start");	
			
			if (async) {
				ExecuteMethod t = new ExecuteMethod(httpPost, new Handler(this));
				t.start();
				
				return;
			}
			
			response = httpClient.execute(httpPost);
			
            Log.i("Request", "execute end");
    		responseEntity = response.getEntity();
    		in = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"), 8);
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while ((line = in.readLine()) != null) {
    			sb.append(line);
    		}
            
    		String result = sb.toString();
    		
    		// 로그인 실패 시 처리
			JSONObject jsonObject = new JSONObject(result);
			
    		String status = jsonObject.getString("status" );
    		if ( status.equals("LOGIN_FAIL") ) {
				// 먼저 아이디와 패스워드를 가져오게 하자.
				String userId = config.getUserId();
				String userPassword = config.getUserPassword();
				
				String command = sourceParamMap.get("command");
				
				
				// 로그인 요청 자체가 실패한 경우 결과를 그대로 전달
				if ( command.equals(this.파라미터로그인커맨드명) ) {
					if (observer != null) {	
						observer.finish(this, result);
		    		}
				}
				else {
		    		// 재로그인 요청
					Map<String, String> relogin_params = new HashMap<String, String>();
					relogin_params.put("command", this.파라미터로그인커맨드명);
					relogin_params.put(this.파라미터아이디명, userId);
					relogin_params.put(this.파라미터패스워드명, userPassword);
					reLoginRequest.submitWithParameters(relogin_params);
				}
    			
    			return;
    		}
    		
    		
    		if (observer != null) {	
				observer.finish(this, result);
    		}
		} catch(IOException ioe){
			
			if (observer != null) {	
				observer.fail(this);
			}

		} catch(Exception e) {
			
			if (observer != null) {	
				observer.fail(this);
			}

    	} finally {
    		try {
				in.close();
    		} catch(Exception e) {
				
    		}
		}
	}

	////////////////////////////////////////////////
	// RequesterForKeepLogined 에 대한 Observer 구현. 재로그인 후 후속 처리를 위해.
	@Override
	public void finish(RequesterForKeepLogined request, String message) {
		try {
			String status = new JSONObject(message).getString("status");
			if ( status.equals("OK") ) {
				this.submitWithParameters(this.sourceParamMap); // 재로그인 성공이니 다시 sourceParam들을 집어놓자.
			}
			else {
				if (async) {
					// AsyncHandler 에게 메시지를 전달
					this.message = "로그아웃되었습니다. 비밀번호가 바뀌었거나 네트웍문제일 수 있습니다.";
					Message msg = new Message();
					msg.what = 0;
			        asyncHandler.sendMessageAtFrontOfQueue(msg);
				} else {
					if (observer != null) {	
			        	observer.fail(this);
			    	}
				}
			}
		} catch (JSONException e) {
			if (async) {
				// AsyncHandler 에게 메시지를 전달
				this.message = e.toString();
				Message msg = new Message();
				msg.what = 0;
		        asyncHandler.sendMessageAtFrontOfQueue(msg);
			} else {
				if (observer != null) {	
		        	observer.fail(this);
		    	}
			}
		}
	}
	
	@Override
	public void fail(RequesterForKeepLogined request) {
		if (async) {
			// AsyncHandler 에게 메시지를 전달
			Message msg = new Message();
			msg.what = 0;
	        asyncHandler.sendMessageAtFrontOfQueue(msg);
		} else {
			if (observer != null) {	
	        	observer.fail(this);
	    	}
		}
	}

	class ExecuteMethod extends Thread {

		HttpPost httpPost;
		Handler handler;
		
		public ExecuteMethod(HttpPost httpPost, Handler handler) {
			this.httpPost = httpPost;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			try {
				httpClient.execute(httpPost, handler);
			} catch(Exception e) {
				Log.e("Request run", e.toString(), e);
				// AsyncHandler 에게 메시지를 전달
				Message msg = new Message();
				msg.what = 0;
		        asyncHandler.sendMessageAtFrontOfQueue(msg);
			}
		}

	}

	class Handler implements ResponseHandler<String> {

		Requester request;
		
		Handler(Requester request) {
			this.request = request;
		}
		
		@Override
		public String handleResponse(HttpResponse response) {
			String result = null;
			BufferedReader in = null;
			try {
	    		HttpEntity responseEntity = response.getEntity();
	    		in = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"), 8);
	    		StringBuilder sb = new StringBuilder();
	    		String line;
	    		while ((line = in.readLine()) != null) {
	    			sb.append(line);
	    		}
	            
	    		result = sb.toString();
	    		
	    		// 로그인 실패 시 처리
				JSONObject jsonObject = new JSONObject(result);
				
	    		String status = jsonObject.getString("status" );
	    		if ( status.equals("LOGIN_FAIL") ) {
					// 먼저 아이디와 패스워드를 가져오게 하자.
					String userId = config.getUserId();
					String userPassword = config.getUserPassword();
					
					String command = sourceParamMap.get("command");
					
					// 로그인 요청 자체가 실패한 경우 결과를 그대로 전달
					if ( command.equals(Requester.this.파라미터로그인커맨드명) ) {						
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
				        asyncHandler.sendMessageAtFrontOfQueue(msg);						
					}
					else {
			    		// 재로그인 요청
						Map<String, String> relogin_params = new HashMap<String, String>();
						relogin_params.put("command", Requester.this.파라미터로그인커맨드명);
						relogin_params.put(Requester.this.파라미터아이디명, userId);
						relogin_params.put(Requester.this.파라미터패스워드명, userPassword);
						reLoginRequest.submitWithParameters(relogin_params);									
					}
					
					return result;
	    		}
	    		
	    		
	    		// AsyncHandler 에게 메시지를 전달
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
		        asyncHandler.sendMessageAtFrontOfQueue(msg);
				
			} catch(Exception e) {
				
				// AsyncHandler 에게 메시지를 전달
				Message msg = new Message();
				msg.what = 0;
		        asyncHandler.sendMessageAtFrontOfQueue(msg);
				
			} finally {
	    		try {
					in.close();
	    		} catch(Exception e) {
	    		}
			}
	    
	    	return result;
		}
		
	}
}
