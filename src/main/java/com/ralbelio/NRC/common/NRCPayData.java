package com.ralbelio.NRC.common;

/**
 * 
 * 결제 데이터와 결제 상태정보를 가진 객체이다.
 * 
 */
public class NRCPayData {
	
	/**
	 * 서버에서 받은데이터
	 */
	private ReceivedData 서버에서받은데이터;
	
	/**
	 * 결제 완료 여부
	 */
	private boolean 결제완료여부 = false;
	
	public NRCPayData(ReceivedData 서버에서받은데이터, boolean 결제완료여부)  {
		this.서버에서받은데이터 = 서버에서받은데이터;
		this.결제완료여부 = 결제완료여부;
	}

	public ReceivedData get서버에서받은데이터() {
		return 서버에서받은데이터;
	}

	public boolean get결제완료여부() {
		return 결제완료여부;
	}
	
	
}
