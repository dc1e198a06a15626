/*
 * Builds the popup from the launching intent's extras and rebuilds it whenever a new intent
 * arrives, so a later push replaces the content in the same activity. Layouts and view ids are
 * resolved by name at runtime, either in the package PMSPopup was given or in the app's own
 * package. The auto-close runnable is rescheduled for each push and removed in onDestroy.
 */
package com.drataro.sdk.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;
import com.drataro.sdk.PMSPopup;
import com.drataro.sdk.bean.PushMsg;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.Prefs;

/**
 * PushReceiver 가 띄우는 기본 푸시 팝업.
 * 텍스트 메시지(t = "T")는 pms_text_popup, 그 외(리치 메시지)는 pms_rich_popup 의 WebView 에 message 페이지를 보여준다.
 * 닫기(pms_btn_close), 상세보기(pms_btn_detail : 메시지함)가 있고, PMS 에 설정된 노출 시간이 지나면 스스로 닫힌다.
 */
public class PushPopupActivity extends Activity implements IPMSConsts {

	private static final String TYPE_TEXT = "T";

	private Handler mFinishHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which showPopup calls; calling it
		// afterwards would throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showPopup(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this push rather than the one that first
		// started the activity.
		setIntent(intent);
		showPopup(intent);
	}

	@Override
	protected void onDestroy() {
		// Removing the callback keeps a pending delayed finish from running after the activity has
		// been destroyed.
		mFinishHandler.removeCallbacks(finishRunnable);
		super.onDestroy();
	}

	private void showPopup(Intent intent) {
		PushMsg push = new PushMsg(intent.getExtras());
		CLog.i("PushPopupActivity:" + push);
		PMSPopup popup = PMS.getPopUpInstance();

		// A push without a message body falls back to the text layout even when its type is not
		// "T", which lets the rich branch call startsWith on message without a null check.
		if (TYPE_TEXT.equals(push.msgType) || push.message == null) {
			setContentView(res("pms_text_popup", "layout"));
			((TextView) findViewById(res("pms_txt_msg", "id"))).setText(push.notiMsg);
		} else {
			setContentView(res("pms_rich_popup", "layout"));
			final ProgressBar progress = (ProgressBar) findViewById(res("pms_prg", "id"));
			WebView web = (WebView) findViewById(res("pms_wv", "id"));
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebViewClient(new WebViewClient());
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progress.setProgress(newProgress);
					progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				}
			});
			if (push.message.startsWith("http://") || push.message.startsWith("https://")) {
				web.loadUrl(push.message);
			} else {
				web.loadDataWithBaseURL(null, push.message, "text/html", "UTF-8", null);
			}
		}

		((TextView) findViewById(res("pms_txt_title", "id"))).setText(popup != null ? popup.getTitle(push.notiTitle) : push.notiTitle);

		findViewById(res("pms_btn_close", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(res("pms_btn_detail", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PMS.getInstance(PushPopupActivity.this).showMsgBox(PushPopupActivity.this);
				finish();
			}
		});

		// 노출 시간이 지나면 닫기
		mFinishHandler.removeCallbacks(finishRunnable);
		// Prefs returns 0 for a missing value, and 0 or less schedules nothing, so the popup stays
		// until a button closes it; a positive value is a delay in milliseconds.
		int showingTime = new Prefs(this).getInt(PREF_PUSH_POPUP_SHOWING_TIME);
		if (showingTime > 0) {
			mFinishHandler.postDelayed(finishRunnable, showingTime);
		}
	}

	/**
	 * 팝업 리소스 ID : PMSPopup 이 설정되어 있으면 그 패키지에서, 아니면 앱 패키지에서 찾는다.
	 */
	private int res(String name, String type) {
		PMSPopup popup = PMS.getPopUpInstance();
		if (popup != null) {
			return popup.getResId(this, name, type);
		}
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
}
