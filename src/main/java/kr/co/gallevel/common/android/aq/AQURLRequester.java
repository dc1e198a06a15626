package kr.co.gallevel.common.android.aq;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import kr.co.gallevel.common.android.IURLRequestObserver;
import kr.co.gallevel.common.android.URLRequester;

import org.json.JSONObject;

public class AQURLRequester extends URLRequester {
	
	private IURLRequestObserver observer;
	private Context context;
	
	public AQURLRequester(Context context, IURLRequestObserver observer) {
		this.observer = observer;
		this.context = context;
	}
	
	public void submitWithUrl(String urlString, Map<String, String> paramMap) {
		AQuery aq = new AQuery(this.context);
		//익명 내부 클래스로 응답을 받아 observer에 전달한다.
		aq.ajax(
			urlString, paramMap, JSONObject.class,
			new AjaxCallback<JSONObject>() {
				public void callback( String url, JSONObject json, AjaxStatus status) {
					// The status code is stored before branching, so observers can read it on both
					// finish and fail.
					AQURLRequester.this.statusCode = status.getCode();
					// A non-null JSON body always wins. With a null body, TRANSFORM_ERROR still counts
					// as finish, with an empty string. Every other code goes to fail.
					if(json != null){
						if(observer != null) observer.finish(AQURLRequester.this, json.toString());
						return;
					} else if(status.getCode() == AjaxStatus.TRANSFORM_ERROR){
						//TRANSFORM_ERROR 응답은 빈 결과로 완료 처리
						if(observer != null) observer.finish(AQURLRequester.this, "");
						return;
					} else {
						// The message is copied only when an observer exists. With no observer, a
						// failure leaves the message unchanged.
						if(observer != null) {
							AQURLRequester.this.message = status.getMessage();
							observer.fail(AQURLRequester.this);
						}
						return;
					}
				}
			}
		);
	}
}
