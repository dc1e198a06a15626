package com.ralbelio.NRC;

import android.view.Menu;

// 충전 웹 페이지를 보여주기 위한 액티비티
public class NRCRefill extends NRC {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void loadMyWebPage() {
		loadWebPage("http://r.service.example/");
	}
}
