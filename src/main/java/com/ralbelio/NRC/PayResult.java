package com.ralbelio.NRC;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ralbelio.NRC.common.NRCCommonActivity;
import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.NRCShare;

public class PayResult extends NRCCommonActivity {

	
    private NRCPayData 결제된정보;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payresult);

    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// 결제 정보 받아오기
    	결제된정보 = (NRCPayData) NRCShare.getInstance(this).getParameterDic().get("결제된정보");
    	if (결제된정보 == null) {
    		// 결제 정보가 없으면 시작 화면으로 이동
    		finish();
    		startActivity(new Intent(this, StartUp.class));
    		
    	}
    }
    
    
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// 뒤로가기 키
    		확인(null);
    	}
    	return false;
    }
    

    
    public void 확인(View view) {
    	// 확인을 누르면 결제 결과 페이지를 브라우저로 연다
 	  	NRCPayData 결제된정보 = (NRCPayData) NRCShare.getInstance(this).getParameterDic().get("결제된정보");
 	  	if (결제된정보 == null) {
 	  		return; // 이미 확인해서 지운 결제건 (뒤로가기 반복)
 	  	}
 	  	Intent i = new Intent(Intent.ACTION_VIEW);
 	  	Log.i("서버에서결과로받은주문정보", 결제된정보.get서버에서받은데이터().getClientKeys());
 	  	
 	  	// 세션데이터의 구분자 ':'를 '='로 바꿔주는 부분
 	  	String 세션데이터 = 결제된정보.get서버에서받은데이터().getOptionInfo().replace("jsessionid:", "jsessionid=");
 	  	String 값 = 결제된정보.get서버에서받은데이터().getReturnURL() + ";" + 세션데이터;
 	  	i.setData(Uri.parse(값));
 	  	i.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        startActivity(i);
 	  	NRCShare.getInstance(this).getParameterDic().remove("서버에서받은데이터");
 	  	//서버에서 받은 데이터를 삭제합니다.
 	  	NRCShare.getInstance(this).getParameterDic().remove("결제된정보");
 	  	//결제 된 정보를 삭제합니다.
 	  	
 	  	finish();
    }
}
