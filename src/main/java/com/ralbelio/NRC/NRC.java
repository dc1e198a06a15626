package com.ralbelio.NRC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.drataro.sdk.PMS;
import com.solrodex.app.msgbox.MessageBoxActivity;

// NRC 웹 페이지를 보여주기 위한 액티비티 (NRCShop, NRCRefill 이 상속)
public class NRC extends Activity {

	// GCM 프로젝트 번호
	public static String PROJECT_ID = "123456789012";
	/**
	 * Static handle to the last instance created, set in onCreate, so that other code can reach a
	 * Context.
	 */
	public static Context mContext;

	private static final int 메뉴_NRC = Menu.FIRST;
	private static final int 메뉴_충전 = Menu.FIRST + 1;
	private static final int 메뉴_쇼핑 = Menu.FIRST + 2;

	protected WebView browser;
	protected ProgressBar progress;
	private PMS pms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.main);

		progress = (ProgressBar) findViewById(R.id.progress_horizontal);
		browser = (WebView) findViewById(R.id.browser);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web addresses stay inside the WebView by returning false; any other scheme goes
				// to the system, and the WebView does not load it.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				// nrc:// 등 웹 주소가 아닌 링크는 시스템에 넘긴다 (결제 링크는 StartUp 이 받는다)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar stays visible below 100 and is hidden once the load reports 100.
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});

		// 푸시 (메시지함은 MessageBoxActivity)
		pms = PMS.getInstance(this, PROJECT_ID);
		pms.setInboxActivity(MessageBoxActivity.class.getName());

		if (!loadLinkedPage(getIntent())) {
			loadMyWebPage();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent() in step with the latest link delivered to an
		// existing instance.
		setIntent(intent);
		loadLinkedPage(intent);
	}

	/**
	 * nrc://browser?url=주소 로 들어오면 그 주소를 연다.
	 * 메시지함은 링크를 인코딩하지 않고 붙이므로 url= 뒤 전체를 주소로 쓴다.
	 */
	private boolean loadLinkedPage(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null || !"nrc".equals(uri.getScheme()) || !"browser".equals(uri.getHost())) {
			return false;
		}
		String query = uri.getEncodedQuery();
		if (query == null || !query.startsWith("url=")) {
			return false;
		}
		loadWebPage(Uri.decode(query.substring(4)));
		return true;
	}

	public void loadWebPage(String url) {
		progress.setVisibility(View.VISIBLE);
		browser.loadUrl(url);
	}

	public void loadMyWebPage() {
		loadWebPage("http://m.service.example/");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 메뉴_NRC, 0, R.string.menu_nrc);
		menu.add(0, 메뉴_충전, 1, R.string.menu_nrc_refill);
		menu.add(0, 메뉴_쇼핑, 2, R.string.menu_nrc_shop);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 메뉴_NRC:
			// Each choice starts a new activity of the named class, even when the current screen
			// is already of that class.
			startActivity(new Intent(this, NRC.class));
			return true;
		case 메뉴_충전:
			startActivity(new Intent(this, NRCRefill.class));
			return true;
		case 메뉴_쇼핑:
			startActivity(new Intent(this, NRCShop.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
