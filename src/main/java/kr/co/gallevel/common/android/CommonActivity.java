package kr.co.gallevel.common.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;

import java.io.File;

/**
 * 앱의 화면들이 공통으로 쓰는 Activity.
 * <p>
 * handler, 로딩 다이얼로그, 루팅 체크, 해상도 얻기를 제공하고 서버 설정(IConfig)은 하위 클래스가 준다.
 */
public abstract class CommonActivity extends Activity {

	protected Handler handler;

	// 루팅된 기기에 있는 su 의 위치들
	private static final String[] su경로 = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
			"/data/local/bin/su", "/su/bin/su" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

	/**
	 * 서버 주소와 로그인 정보
	 */
	public abstract IConfig getConfig();

	/**
	 * 루팅된 기기인지 확인한다. su 가 있으면 루팅된 기기.
	 */
	public boolean 루팅체크() {
		for (String 경로 : su경로) {
			if (new File(경로).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 화면(기본 Display)을 얻는다.
	 */
	public Display 해상도얻기() {
		return getWindowManager().getDefaultDisplay();
	}
}
