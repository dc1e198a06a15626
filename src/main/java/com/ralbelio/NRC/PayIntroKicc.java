package com.ralbelio.NRC;

import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import kicc.module.KiccReaderModule;

import kr.co.gallevel.common.android.URLRequester;

/**
 * 
 * NRCPay
 * 결제화면 (KICC 리더기)
 * 
 * 인텐트 "reader" : 0 ED-824 (MSR), 1 ED-944 (IC)
 * 리더기가 보내는 상태, 배터리, 카드번호를 화면에 보여주고
 * 암호화된 카드데이터와 단말기번호(PSN)로 결제를 요청한다.
 * 거절되거나 (IC) 빠진 카드는 버리고 다음 카드를 읽는다.
 *
 */
public class PayIntroKicc extends PayIntro implements KiccReaderModule.OnKiccReaderCb {

	// kicc리더 모듈객체
	private KiccReaderModule kiccReaderModule;
	// 리더종류
	private int readertype = 0;
	// 암호화단말기의 단말기번호
	private String psn = null;

	@Override
	protected int getLayout() {
		return R.layout.payintro_kicc;
	}

	@Override
	protected void 리더기시작() {
		readertype = getIntent().getIntExtra("reader", 0);
		kiccReaderModule = new KiccReaderModule();
		kiccReaderModule.setOnKiccReaderCb(this);
		kiccReaderModule.setKiccReaderModule(getApplicationContext(), readertype);
		kiccReaderModule.startReader();
	}

	@Override
	protected void 리더기중지() {
		// 화면이 사라지면 리더기 종료 후 모듈 해제
		if (kiccReaderModule != null) {
			kiccReaderModule.setOnKiccReaderCb(null);
			kiccReaderModule.stopReader();
			kiccReaderModule.destroyKiccReaderModule();
			kiccReaderModule = null;
		}
	}

	@Override
	protected void 카드파라미터(HashMap<String, String> 파라미터) {
		파라미터.put("psn", psn == null ? "" : psn);
	}

	@Override
	public void finish(URLRequester request, String resultString) {
		super.finish(request, resultString);
		if (!isFinishing()) {
			// 결제 거절 : 카드를 버린다
			카드지우기();
		}
	}

	/**
	 * 리더기 상태메세지 (카드를 읽기 전 카드번호 자리에 보여준다)
	 */
	private void 상태표시(String message) {
		카드번호.setHint(message);
	}

	// ===========================================================
	// KICC 리더기 이벤트
	// ===========================================================
	@Override
	public void onInit(String message) {
		상태표시(message);
	}

	@Override
	public void onReadyOk(String message) {
		스와이프장비없음뷰.setVisibility(View.GONE);
		상태표시(message);
	}

	@Override
	public void onReaderMsg(String message) {
		상태표시(message);
	}

	@Override
	public void onReaderEject() {
		if (readertype == 0) {
			// MSR 리더기가 빠짐
			스와이프장비없음뷰.setVisibility(View.VISIBLE);
		} else {
			// IC 카드가 빠짐
			카드지우기();
		}
	}

	@Override
	public void onIcError(String message) {
		상태표시(message);
	}

	@Override
	public void onICDetectStart() {
	}

	@Override
	public void onGetScratchCardNo(String type, String cardNo) {
	}

	@Override
	public void onGetDisplayCardNo(String cardNo) {
		카드표시(cardNo);
	}

	@Override
	public void onGetEncData(String encData) {
		카드데이터 = encData;
		if (readertype == 0) {
			// MSR 모듈은 카드를 읽으면 멈추므로, 읽기를 마친 뒤 다시 시작해 다음 카드와 리더기 분리를 기다린다
			handler.post(new Runnable() {
				public void run() {
					if (kiccReaderModule != null) {
						리더기중지();
						리더기시작();
					}
				}
			});
		}
	}

	@Override
	public void onGetEmvData(String emvData) {
	}

	@Override
	public void onGetBat(int bat, String readerVer, String readerSn) {
		스와이프장비없음뷰.setVisibility(View.GONE);
		// 1~4단계, 99 전원없이 동작중
		전원표시(bat == 99 ? 5 : bat);
		if (readertype == 1 && 카드데이터 == null) {
			// IC 리더기 : 결제금액으로 카드읽기 시작 (신용승인, 단말기번호, IC 입력)
			kiccReaderModule.startCardReading("01", 서버에서받은데이터.getTotalAmount().intValue(), readerSn, "I");
		}
	}

	@Override
	public void onReaderBatMsg(String message) {
		if (message.length() > 0) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetPsn(String psn) {
		this.psn = psn;
	}

	@Override
	public void onCommError() {
		// IC 리더기가 빠졌거나 응답이 없음
		스와이프장비없음뷰.setVisibility(View.VISIBLE);
		상태표시("리더기와 통신할 수 없습니다.");
	}

	@Override
	public void onReadingComplete() {
	}

	@Override
	public void onSpeedCheckStart() {
	}

	@Override
	public void onSpeedCheckStop(int status) {
	}

	@Override
	public void onAuthStart() {
	}

	@Override
	public void onAuthStop(int status) {
	}

	@Override
	public void onReaderError() {
		상태표시("리더기 오류입니다.");
	}

	@Override
	public void onByICCard() {
		상태표시("IC카드를 꽂아주세요");
	}

	@Override
	public void onBatRemove() {
		상태표시("리더기 배터리를 확인해 주세요");
	}

	@Override
	public void onNeedAuth() {
		상태표시("리더기 인증이 필요합니다");
	}

	@Override
	public void onReadingStart() {
		상태표시("카드를 읽는 중입니다");
	}
}
