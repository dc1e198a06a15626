package com.ralbelio.NRC.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

public class NRCCommonActivity extends Activity {
	
	protected Handler handler;
	protected NRCShare share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share = NRCShare.getInstance(this);
		this.handler = new Handler();
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	/**
	 * dialog 관련
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 *  로딩 다이얼로그 실행
	 * @param message  메세지
	 */
	public void startLoadingDialog(String message) {
		loadingDialog.setMessage(message);
		loadingDialog.show();
	}
	
	/**
	 *로딩 다이얼로그 종료
	 */
	public void stopLoadingDialog() {
		 handler.post(new Runnable() {
			public void run() {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {

				}
				
			}
		});
	}
	
	
	public NRCShare getNRCShare() {
		return this.share;
	}
}
