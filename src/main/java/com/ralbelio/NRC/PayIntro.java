/*
 * Shows an order that an earlier screen left in the shared parameter map under 서버에서받은데이터, reads a
 * card through SwipeDriver, and posts the card data with the order amounts to the order's payment
 * URL. The reader listener is added in onResume and removed in onPause. 리더기시작, 리더기중지, 카드파라미터 and
 * getLayout are the hooks a subclass replaces for another reader. A success result stores an
 * NRCPayData under 결제된정보 and moves to PayResult; every other outcome shows a dialog and keeps the
 * screen open.
 */
package com.ralbelio.NRC;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelio.NRC.common.NRCCommonActivity;
import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.ReceivedData;

import java.util.HashMap;

import kr.co.gallevel.common.android.IURLRequestObserver;
import kr.co.gallevel.common.android.URLRequester;
import kr.co.gallevel.common.android.aq.AQURLRequester;
import kr.co.gallevel.common.driver.swipe.ISwipeListener;
import kr.co.gallevel.common.driver.swipe.SwipeDriver;
import kr.co.gallevel.common.string.DataFormat;
import kr.co.gallevel.common.tax.ITax;
import kr.co.gallevel.common.tax.MarkForCreditCard;

import org.json.JSONObject;

/**
 * 
 * NRCPay
 * 결제화면 (Swipe 리더기)
 * 
 * 서버에서 받은 주문을 보여주고, 카드를 읽어 결제서버(paymentURL)에 결제를 요청한다.
 * 승인되면 결제된정보를 저장하고 결제결과 화면으로 간다.
 *
 */
public class PayIntro extends NRCCommonActivity implements ISwipeListener, IURLRequestObserver {

	protected ReceivedData 서버에서받은데이터;

	protected ImageView 전원;
	protected TextView 상품명;
	protected TextView 판매금액;
	protected TextView 부가세;
	protected TextView 결제금액;
	protected TextView 카드번호;
	protected Spinner 할부개월;
	protected View 스와이프장비없음뷰;

	/*************************************************************
	 * 리더기에서 읽은 카드데이터 (없으면 null)
	 *************************************************************/
	protected String 카드데이터 = null;

	private SwipeDriver swipeDriver;

	// ===========================================================
	// onCreate
	// ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		전원 = (ImageView) findViewById(R.id.전원);
		상품명 = (TextView) findViewById(R.id.상품명);
		판매금액 = (TextView) findViewById(R.id.판매금액);
		부가세 = (TextView) findViewById(R.id.부가세);
		결제금액 = (TextView) findViewById(R.id.결제금액);
		카드번호 = (TextView) findViewById(R.id.카드번호);
		할부개월 = (Spinner) findViewById(R.id.할부개월);
		스와이프장비없음뷰 = findViewById(R.id.스와이프장비없음뷰);

		findViewById(R.id.결제완료버튼).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				결제();
			}
		});
		findViewById(R.id.종료버튼).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 결제하지 않고 종료 : 서버에서 받은 데이터 삭제
				share.getParameterDic().remove("서버에서받은데이터");
				finish();
			}
		});

		서버에서받은데이터 = (ReceivedData) share.getParameterDic().get("서버에서받은데이터");
		// Without an order there is nothing to pay, so the screen closes and StartUp starts
		// instead; onResume then sees isFinishing and starts no reader.
		if (서버에서받은데이터 == null) {
			// 결제할 주문이 없으면 시작 화면으로 이동
			finish();
			startActivity(new Intent(this, StartUp.class));
			return;
		}
		주문표시(서버에서받은데이터);

		// 시작화면에서 남긴 안내메세지
		Object 표시메세지 = share.getParameterDic().get("표시메세지");
		if (표시메세지 != null) {
			알림(표시메세지.toString());
		}
	}

	protected int getLayout() {
		return R.layout.payintro;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// 리더기가 연결될때까지 장비없음 뷰를 띄운다
		스와이프장비없음뷰.setVisibility(View.VISIBLE);
		리더기시작();
	}

	@Override
	public void onPause() {
		super.onPause();
		리더기중지();
	}

	/**
	 * 리더기 감시 시작
	 */
	protected void 리더기시작() {
		swipeDriver = SwipeDriver.getInstance(this);
		swipeDriver.addListener(this, this);
	}

	/**
	 * 리더기 감시 종료
	 */
	protected void 리더기중지() {
		if (swipeDriver != null) {
			swipeDriver.removeListener(this);
			swipeDriver = null;
		}
	}

	/**
	 * 상품명, 공급가액, 부가세, 합계금액 표시
	 */
	private void 주문표시(ITax 주문) {
		상품명.setText(서버에서받은데이터.getOrderName());
		판매금액.setText(금액(주문.getSupplyAmount().longValue()));
		부가세.setText(금액(주문.getTaxAmount().longValue()));
		결제금액.setText(금액(주문.getTotalAmount().longValue()));
	}

	private String 금액(long 값) {
		return DataFormat.format(값, "#,##0") + "원";
	}

	protected void 알림(String 메세지) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("안내");
		ab.setMessage(메세지);
		ab.setNegativeButton("확인", null);
		ab.show();
	}

	/**
	 * 배터리 표시 (1~5단계 : bat_01 ~ bat_05)
	 */
	protected void 전원표시(int 단계) {
		int[] 이미지 = { R.drawable.bat_01, R.drawable.bat_02, R.drawable.bat_03, R.drawable.bat_04, R.drawable.bat_05 };
		// The stage is clamped to 1..5 before indexing, so 0 or less shows bat_01 and anything
		// above 5 shows bat_05.
		전원.setImageResource(이미지[Math.max(1, Math.min(5, 단계)) - 1]);
	}

	/**
	 * 읽은 카드 표시
	 */
	protected void 카드표시(String 표시할카드번호) {
		카드번호.setText(MarkForCreditCard.mark(표시할카드번호));
	}

	/**
	 * 읽은 카드 지우기
	 */
	protected void 카드지우기() {
		카드데이터 = null;
		카드번호.setText("");
	}

	/**
	 * 결제요청에 카드데이터와 함께 보낼 값 (리더기에 따라 추가)
	 */
	protected void 카드파라미터(HashMap<String, String> 파라미터) {
	}

	/**
	 * 결제서버에 결제 요청
	 */
	private void 결제() {
		if (카드데이터 == null) {
			알림("카드를 먼저 읽어주십시오.");
			return;
		}
		ITax 주문 = 서버에서받은데이터;
		// 일시불은 00, 할부는 개월수 (months_array : 일시불, 2개월, 3개월 ...)
		int 위치 = 할부개월.getSelectedItemPosition();
		// Position 0 is the lump-sum entry and gives "00"; any other position n stands for n+1
		// months, so position 1 gives "02" and position 4 gives "05".
		String 할부 = 위치 <= 0 ? "00" : DataFormat.format(위치 + 1, "00");

		HashMap<String, String> 파라미터 = new HashMap<String, String>();
		파라미터.put("clientKeys", 서버에서받은데이터.getClientKeys());
		파라미터.put("optionInfo", 서버에서받은데이터.getOptionInfo());
		파라미터.put("cardData", 카드데이터);
		파라미터.put("installment", 할부);
		파라미터.put("orderSupply", String.valueOf(주문.getSupplyAmount().longValue()));
		파라미터.put("orderTax", String.valueOf(주문.getTaxAmount().longValue()));
		파라미터.put("totalAmount", String.valueOf(주문.getTotalAmount().longValue()));
		// The hook runs after the common fields are set, so a subclass can add keys or overwrite
		// them before the request is sent.
		카드파라미터(파라미터);

		startLoadingDialog("결제중...");
		// The reply arrives in finish(URLRequester, String) or fail(URLRequester) on this object,
		// and each of them closes the loading dialog.
		new AQURLRequester(this, this).submitWithUrl(서버에서받은데이터.getPaymentURL(), 파라미터);
	}

	// ===========================================================
	// 결제서버 응답
	// ===========================================================
	@Override
	public void finish(URLRequester request, String resultString) {
		stopLoadingDialog();
		String 메세지 = "결제에 실패했습니다.";
		// When present, the response's message field replaces the default failure text; a body
		// that is not JSON keeps the default and falls through to the dialog.
		try {
			JSONObject 결과 = new JSONObject(resultString);
			메세지 = 결과.optString("message", 메세지);
			if ("success".equals(결과.optString("result"))) {
				// 승인 : 결제된정보 저장 후 결과화면
				share.getParameterDic().put("결제된정보", new NRCPayData(서버에서받은데이터, true));
				startActivity(new Intent(this, PayResult.class));
				// This is Activity.finish() with no arguments, not the request callback it sits
				// in.
				finish();
				return;
			}
		} catch (Exception e) {
		}
		알림(메세지);
	}

	@Override
	public void fail(URLRequester request) {
		stopLoadingDialog();
		알림("결제서버와 통신할 수 없습니다.\n다시 시도해 주십시오.");
	}

	// ===========================================================
	// Swipe 리더기 이벤트
	// ===========================================================
	@Override
	public void OnSwipeEvent(int iEvent, int iTrack, String sTrack) {
		// Only an event whose track number is above zero counts as a card read; its track string
		// becomes the card data that 결제 sends.
		if (iTrack > 0) {
			카드데이터 = sTrack;
			카드표시(sTrack);
		}
	}

	/**
	 * (life + 19) / 20 rounds up to 20% steps: 0 gives 0 (shown as stage 1), 1 gives 1, 41 gives 3
	 * and 100 gives 5.
	 */
	@Override
	public void battLife(int life) {
		// 0~100% 를 5단계로
		전원표시((life + 19) / 20);
	}

	@Override
	public void connectedDevice(SwipeDriver swipedriver) {
		스와이프장비없음뷰.setVisibility(View.GONE);
	}

	@Override
	public void disconnectedDevice(SwipeDriver swipedriver) {
		스와이프장비없음뷰.setVisibility(View.VISIBLE);
	}

	/**
	 * A retry request from the reader discards the card read so far, so 결제 asks for a new read.
	 */
	@Override
	public void retryRead(SwipeDriver swipedriver) {
		카드지우기();
	}
}
