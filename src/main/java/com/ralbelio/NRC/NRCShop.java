package com.ralbelio.NRC;

import android.view.Menu;

// 쇼핑 웹 페이지를 보여주기 위한 액티비티
public class NRCShop extends NRC {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void loadMyWebPage() {
		loadWebPage("http://s.service.example/");
	}
}
