/*
 * Delivers a request's outcome to its observer on the handler's thread. One of the two setInfo
 * overloads must run first: it stores the request and observer and sets type, which picks which
 * observer pair handleMessage notifies.
 */
package kr.co.gallevel.common.android;

import android.os.Handler;
import android.os.Message;

public class RequestAsyncHandler extends Handler {

	private IRequestObserver observer;
	private Requester request;
	private int type;
	
	private IURLRequestObserver urlObserver;
	private URLRequester urlRequest;
	
	
	public void handleMessage(Message msg) {

		// what 0 reports a failure and what 1 a success whose msg.obj must be a String; other
		// codes are ignored, as is a null observer.
		if (msg.what == 0) {
			
			if (this.type == 1) {	
				if (observer != null) {
					observer.fail(request);
				}
			} else {
				if (urlObserver != null) {
					urlObserver.fail(urlRequest);
				}
			}
			
		} else if (msg.what == 1) {
			
			String resultString = (String)msg.obj;
			if (type ==1) {
				if (observer != null) {
					observer.finish(request, resultString);
				}
			} else {
				
				if (urlObserver !=null) {
					urlObserver.finish(urlRequest, resultString);
				}
			}
		}
	}
	
	void setInfo(Requester request, IRequestObserver observer) {
		this.request = request;
		this.observer = observer;
		this.type = 1;
		
	}

	void setInfo(URLRequester request, IURLRequestObserver observer) {
		
		this.urlRequest = request;
		this.urlObserver = observer;
		this.type = 2;
		
	}

}
