/*
 * Handles push-service callbacks. On registration it posts the device ID, line number and
 * registration ID to the server through a ServerRequest thread. mResHandler reduces the reply to
 * "success" or "fail" and passes it to mHandler, which stops that thread and shows a toast. On an
 * incoming message it URL-decodes the title and body and opens showMsg with them. State is shared
 * through fields: serverRequest_insert is set in onRegistered and read in mHandler, and gcm_msg is
 * set in onMessage and read by handler.
 */
package com.ralbelio.NRC;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService {

	String gcm_msg = null;
	/*
	 * GCM 수신 Service
	 * */
	
	
	/*
	 * GCM관련
	 * */
	public GCMIntentService() {
        // The base class receives NRC.PROJECT_ID at construction, so that constant must be set
        // before the service is created.
        super(NRC.PROJECT_ID);
        Log.d("test", "GCM서비스 생성자 실행");
    }
	@Override
	protected void onRegistered(Context context, String regId) {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		final String deviceid = tm.getDeviceId();
		final String pcsno = tm.getLine1Number();
		
		// GCM 정보 등록액션
		final String action = "https://m.service.example/memberJoinEvent.do?insGcmReg";
		HashMap<Object, Object> param = new HashMap<Object, Object>();
		param.put("deviceid", deviceid);
		// 전화번호를 얻지 못하면 고정된 번호로 보냄
		if (pcsno == null) {
			param.put("pcsno", "01011112222");
		} else {
			param.put("pcsno", pcsno);
		}
		// 푸시용 등록키를 저장함
		param.put("regid", regId);
		// web_id reuses the device ID rather than any separate account value.
		param.put("web_id", deviceid);
		
		// The field must be assigned before start(), because mHandler dereferences
		// serverRequest_insert when the reply arrives.
		serverRequest_insert = new ServerRequest(action, param, mResHandler, mHandler);
		serverRequest_insert.start();
		
    }
	
    public ServerRequest serverRequest_insert = null;
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply arriving means the request is finished, so the request thread is
			// interrupted here.
			serverRequest_insert.interrupt();
			String strResult = msg.getData().getString("result");
			if(strResult.equals("success")) {
				Toast.makeText(NRC.mContext, "N 서비스가 동기화 되었습니다.", 3000).show();
			} else {
				Toast.makeText(NRC.mContext, "N 서비스 동기화 실패하였습니다.", 3000).show();
			}
		};
	};
    
    private ResponseHandler<String> mResHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			
			HttpEntity entity = response.getEntity();

            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            
            // The trimmed body must equal "success" exactly; "success\n" counts as success, while
            // "Success" or an empty body becomes "fail".
            String strResult = EntityUtils.toString(entity).trim();
            if(strResult.equals("success")) {
            	b.putString("result", "success");
            } else {
            	b.putString("result", "fail");
            }
           
            m.setData(b);
            mHandler.sendMessage(m);
            // The outcome travels through the Message, so the return value is unused.
            return null;
		}
	};
    
    @Override
    protected void onUnregistered(Context context, String regId) {
    	Log.d("testgcm", "해지ID:" + regId);
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// The default "" means a missing extra gives an empty string, and decode then leaves it
    	// empty.
    	gcm_msg = intent.getExtras().getString("test", "");
    	
    	String title = intent.getExtras().getString("title", "");
    	String msg = intent.getExtras().getString("msg", "");
    	
    	
    	try {
			// Decoding also turns '+' into a space, so "a+b%21" becomes "a b!"; a bad escape such
			// as "%ZZ" throws, leaving that value and later ones undecoded.
			gcm_msg = java.net.URLDecoder.decode(gcm_msg, "UTF-8");
			title = java.net.URLDecoder.decode(title, "UTF-8");
			msg = java.net.URLDecoder.decode(msg, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// 잘못된 % 표기가 있으면 그 값부터는 디코딩하지 않은 채로 보여줌
			e.printStackTrace();
		}
    	
    	Log.d("test", "메시지가 왔습니다 : " + gcm_msg);
    	Log.d("title", "메시지가 왔습니다 : " + title);
    	Log.d("msg", "메시지가 왔습니다 : " + msg);
    	
    	// 알림 메시지 화면 실행
    	Intent i = new Intent(context, showMsg.class);
    	Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("msg", msg);
        
        i.putExtras(b);
    	// A service is not an Activity, so startActivity from this context needs NEW_TASK.
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity(i);
    }
	
    @Override
    protected void onError(Context context, String errorId) {
    	Log.d("test", errorId);
    }    
    
    /*
     * 이하는 추가적인 메소드
     * */
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Toast.makeText(NRC.mContext, "수신 메시지 : " + gcm_msg, 3000).show();
        }
    };
    
    /**
     * The empty message is sent from a new thread, but the toast runs on the handler's thread and
     * shows the latest gcm_msg.
     */
    public void showMessage() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }
	
}
