/*
 * Launch screen that decides where the app goes next. On each start it stops rooted devices and
 * screens below 480x800; otherwise, after a 500 ms delay, it runs a version check. The result()
 * callback either forces a store update or routes using the saved entries in NRCShare's parameter
 * map and the launching intent's URI. A new URI with no saved request is parsed into a
 * ReceivedData, saved under "서버에서받은데이터" and routed by paymentType. Type 2 goes through the reader
 * dialog and the KICC module callback, which opens PayIntroKicc.
 */
package com.ralbelio.NRC;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralbelio.NRC.common.NRCException;
import com.ralbelio.NRC.common.NRCShare;
import com.ralbelio.NRC.common.ReceivedData;

import kicc.module.KiccReaderModule;

import kr.co.gallevel.common.android.CommonActivity;
import kr.co.gallevel.common.android.IConfig;
import kr.co.gallevel.common.android.IVersionCheckObserver;
import kr.co.gallevel.common.android.VersionCheck;

/**
 * 
 * NRCPay
 * 첫진입시 결제실행을 위한 초기화 단계
 * 
 * 서버에서 넘어온데이터 없을경우 :: 클라이언트
 * 서버에서 넘어온데이터 있고 결재처리전 :: 결제대기
 * 서버에서 넘어온데이터 있고 결제정보 있을때 :: 결제결과
 *
 */
public class StartUp extends CommonActivity implements IVersionCheckObserver {
	// 뷰띄움
	private ImageView 로딩화면;
	// kicc리더 모듈객체
	private static KiccReaderModule kiccReaderModule;
	// 리더종류
	private int readertype = 0;

	/*************************************************************
	 * 서버에서 받은 데이터
	 *************************************************************/
	Object 서버에서받은데이터 = null;
	/*************************************************************
	 * 결제된 정보
	 *************************************************************/
	Object 결제된정보 = null;

	/*************************************************************
	 * 에러메세지처리를 위한객체 서버에서 넘어온 데이터처리시 에러가 발생할시 에러메세지처리를 위해 전역변수로 사용함
	 *************************************************************/
	Exception 데이터처리에러 = null;

	// ===========================================================
	// onCreate
	// ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// content view setting
		setContentView(R.layout.startup);

		// handler instance생성
		handler = new Handler();

		// 화면에 뷰 띄우기
		로딩화면 = (ImageView) findViewById(R.id.로딩뷰);
		로딩화면.setBackgroundResource(R.drawable.nrc_connect_01);

		// Runs when the reader module finishes applying the reader factor. It opens PayIntroKicc
		// with the readertype chosen in SelectReaderDialog as the "reader" extra, whatever the
		// result flag is.
		KiccReaderModule.OnKiccReaderFactorCb cb = new KiccReaderModule.OnKiccReaderFactorCb() {
			@Override
			public void onEnd(boolean result) {
				Intent intent = new Intent(StartUp.this, PayIntroKicc.class);
				intent.putExtra("reader", readertype);
				startActivity(intent);
			}
		};
		// Both the module and its callback are held at class level (a static field and a static
		// setter), not per activity instance.
		kiccReaderModule = new KiccReaderModule();
		KiccReaderModule.setOnKiccReaderFactorCb(cb);

	}

	@Override
	public void onStart() {
		// Branching runs on every start, not just on creation, so returning to this activity
		// repeats the root check, the version check and the routing.
		super.onStart();
		// 분기처리 실행
		분기처리();
	}

	// ===========================================================
	// onDestroy
	// ===========================================================
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * NRC실행 분기처리시작포인트
	 */
	private void 분기처리() {
		// 해당기기가 루팅된 기기인지 체크
		if (루팅체크()) {
			// On a rooted device nothing else runs; the dialog's only button finishes the
			// activity.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("안내");
			ab.setMessage("루팅된 기기입니다.\nNRCPay를 종료합니다.");
			ab.setNegativeButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			ab.show();
		} else {
			// 디스플레이 사이즈 체크 해상도는 가로 480 세로 800이상이어야한다.
			Display display = 해상도얻기();

			// 해상도 분기처리
			if (display.getWidth() >= 480 && display.getHeight() >= 800) {
				// 버전체크실행을 위한 뷰띄우기(딜레이후)
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						버전체크();
					}
				}, 500);

			} else {
				// Both sizes must meet their minimum. For example, 480x800 passes, while 800x480
				// fails because the height of 480 is below 800.
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("안내");
				ab.setMessage("이용가능한 기기가 아닙니다.(저해상도)\nNRCPay를 종료합니다.");
				ab.setNegativeButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				ab.show();
			}
			// 해상도분기처리 종료
		}
		// 루팅분기처리 종료
	}

	/**
	 * 버젼체크
	 */
	private void 버전체크() {
		// 로딩화면 on
		startLoadingDialog("버전체크중...");
		// This activity is passed as the observer, so the answer arrives in result(), which also
		// closes the loading dialog opened just above.
		new VersionCheck(this, this).최신버전여부확인실행();
	}

	// ===========================================================
	// result
	// ===========================================================
	@Override
	public void result(VersionCheck.Result result, String versionCode) {

		// 화면로딩 종료
		stopLoadingDialog();

		// 버젼체크 확인 최신버전아닐경우 업데이트 alert
		if (result == VersionCheck.Result.버전다름) {
			// The update alert cannot be dismissed with BACK. Its only button clears the saved
			// request and payment result so the next launch starts clean, then opens the store
			// page for this package. The activity itself stays open.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder ab = new AlertDialog.Builder(StartUp.this);
					ab.setTitle("업데이트안내");
					ab.setMessage("최신버전으로 업데이트 하십시오.");
					ab.setPositiveButton("업데이트",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
								int which) {
								// Store에 등록되어 있는 업데이트 실행
								// 서버에서 받은데이터, 결제된정보 삭제
								NRCShare.getInstance(StartUp.this).getParameterDic().remove("서버에서받은데이터");
								NRCShare.getInstance(StartUp.this).getParameterDic().remove("결제된정보");
								Intent marketLaunch = new Intent(
									Intent.ACTION_VIEW);
								marketLaunch.setData(Uri
									.parse("market://details?id="
										+ getPackageName()));
								startActivity(marketLaunch);
							}
						});
					// BACK버튼 잠금
					ab.setCancelable(false);
					ab.show();
				}
			});

		} else {

			// Any result other than 버전다름 reaches this branch. "표시메세지" is cleared first so an old
			// notice is not shown again; it is set again below only when a request is already
			// pending.
			Uri uri = getIntent().getData();
			NRCShare.getInstance(this).getParameterDic().remove("표시메세지");
			// 인텐트로 넘어온 데이터가 없을때
			if (uri == null) {
				// 저장되어 있는 데이터 조회
				서버에서받은데이터 = NRCShare.getInstance(StartUp.this).getParameterDic().get("서버에서받은데이터");
				결제된정보 = NRCShare.getInstance(StartUp.this).getParameterDic().get("결제된정보");

				// Routing for a plain launch: no saved request opens NRC, a saved request without
				// payment info opens PayIntro, and both present opens PayResult.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 서버에서 받은 데이터가 없는경우 처음 NRC싸이트
						if (서버에서받은데이터 == null) {
							startActivity(new Intent(StartUp.this, NRC.class));
						} else if (결제된정보 == null) {
							// 결재처리 안해서 결제하러 가기
							startActivity(new Intent(StartUp.this, PayIntro.class));
						} else {
							// 결재처리 했어서 결과 알려주기
							startActivity(new Intent(StartUp.this, PayResult.class));
						}
					}
				});

			} else {
				// 인텐트로 넘어온경우 처리(바로결제하러 가던가 이어서 결제하던가)
				// 저장되어 있는 데이터 조회
				서버에서받은데이터 = NRCShare.getInstance(StartUp.this).getParameterDic().get("서버에서받은데이터");
				// When a request is already saved, the new URI's other parameters are ignored;
				// only its paymentType is read, to choose the screen.
				결제된정보 = NRCShare.getInstance(StartUp.this).getParameterDic().get("결제된정보");

				// 처리할 일이 남아 있음
				if (서버에서받은데이터 != null) {
					// Saved so that a later screen can tell the user to finish the pending payment
					// first.
					NRCShare.getInstance(StartUp.this).getParameterDic().put("표시메세지",
							"현재 진행중인 결제건이 존재합니다.\n" +
							"이 건을 먼저 처리하십시오.\n\n" +
							"처리를 안할 건이라면 종료를 하고 다시 시도해 주십시오.");

					ReceivedData 서버에서받은결제정보 = new ReceivedData();
					// Any exception from setPaymentType is swallowed here, so routing still
					// proceeds with whatever value it stored.
					try {
						서버에서받은결제정보.setPaymentType(uri
								.getQueryParameter("paymentType"));
					} catch (Exception e) {

					}
					// 결제수단에 따른 분기처리
					String 결제수단 = 서버에서받은결제정보.getPaymentType();

					// 결제수단이 없으면 저장된 결제건처럼 PayIntro로
					if (결제수단.equals("") || Integer.valueOf(결제수단) == 1) {
						// A paymentType of "" or "1" opens PayIntro and "2" opens the reader
						// dialog. Another number, such as "3", starts no screen.
						startActivity(new Intent(this, PayIntro.class));
					} else if (Integer.valueOf(결제수단) == 2) {
						// 리더기 기종을 선택하는 다이얼로그 실행
						SelectReaderDialog();
					}
				} else {
					// A fresh request drops any earlier payment result so it cannot be shown
					// against the new data.
					NRCShare.getInstance(StartUp.this).getParameterDic().remove("결제된정보");
					Log.i("서버에서받은값", uri.toString());
					// 데이터 처리
					try {
						// The first setter that rejects its value throws NRCException and the rest
						// are skipped. The object is saved only after all eight setters succeed,
						// so a failed parse leaves no saved request.
						ReceivedData 서버에서받은결제정보 = new ReceivedData();
						서버에서받은결제정보.setClientKeys(uri
								.getQueryParameter("clientKeys"));
						서버에서받은결제정보.setPaymentType(uri
								.getQueryParameter("paymentType"));
						서버에서받은결제정보.setPaymentURL(uri
								.getQueryParameter("paymentURL"));
						서버에서받은결제정보.setReturnURL(uri
								.getQueryParameter("returnURL"));
						서버에서받은결제정보.setOptionInfo(uri
								.getQueryParameter("optionInfo"));
						서버에서받은결제정보.setOrderName(uri
								.getQueryParameter("orderName"));
						서버에서받은결제정보.setOrderSupply(uri
								.getQueryParameter("orderSupply"));
						서버에서받은결제정보.setOrderTax(uri
								.getQueryParameter("orderTax"));

						NRCShare.getInstance(StartUp.this).getParameterDic().put(
								"서버에서받은데이터", 서버에서받은결제정보);
						// 결제수단에 따른 분기처리
						String 결제수단 = 서버에서받은결제정보.getPaymentType();

						// This path has no special case for an empty type, so Integer.valueOf
						// throws for "" and the catch below handles it.
						if (Integer.valueOf(결제수단) == 1) {
							startActivity(new Intent(this, PayIntro.class));
						} else if (Integer.valueOf(결제수단) == 2) {
							// 리더기 기종을 선택하는 다이얼로그 실행
							SelectReaderDialog();
						}
						// 서버에서 넘어온 데이터처리시 에러 발생했을때
					} catch (Exception e) {
						// The exception is kept in a field so the posted runnable can read it.
						this.데이터처리에러 = e;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 메세지 캐치.
								if (StartUp.this.데이터처리에러 instanceof NRCException) {
									// An NRCException shows its own message; any other exception
									// shows its toString(). Both cases then open NRC.
									NRCException 넘어온메세지 = (NRCException) StartUp.this.데이터처리에러;
									Toast.makeText(StartUp.this,
										넘어온메세지.getErrorMessage(),
										Toast.LENGTH_LONG).show();
									startActivity(new Intent(StartUp.this, NRC.class));
								} else {
									startActivity(new Intent(StartUp.this, NRC.class));
									Toast.makeText(StartUp.this, StartUp.this.데이터처리에러.toString(),
										Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		}

	}

	// ===========================================================
	// Method 정의
	// ===========================================================
	@Override
	public IConfig getConfig() {
		return null;
	}

	/**
	 * 리더기기종선택다이얼로그 실행함수
	 */
	private void SelectReaderDialog() {
		// The list index maps to the reader type: item 0 selects readertype 1, and any other item
		// selects 0.
		CharSequence[] readerModels = { "ED-944", "ED-824" };

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("리더기 기종을 선택해주세요");
		alt_bld.setSingleChoiceItems(readerModels, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The dialog closes before the module is configured. getReaderFactor follows
				// setKiccReaderFactor, and its completion comes back through the callback
				// registered in onCreate.
				dialog.cancel();
				if (item == 0) {
					readertype = 1;
					kiccReaderModule.setKiccReaderFactor(getApplicationContext(), readertype);
					kiccReaderModule.getReaderFactor();
				} else {
					readertype = 0;
					kiccReaderModule.setKiccReaderFactor(getApplicationContext(), readertype);
					kiccReaderModule.getReaderFactor();
				}
			}
		});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}
}
