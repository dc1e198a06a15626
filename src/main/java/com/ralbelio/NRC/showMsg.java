/*
 * Shows the title and msg string extras of its starting intent in two text views, with a button
 * that closes the screen and returns to the one below it.
 */
package com.ralbelio.NRC;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// GCM 으로 받은 알림 메시지(제목, 내용)를 보여주는 화면
public class showMsg extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_msg);

		((TextView) findViewById(R.id.알림제목)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.알림내용)).setText(getIntent().getStringExtra("msg"));

		// 닫기
		findViewById(R.id.닫기버튼).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
