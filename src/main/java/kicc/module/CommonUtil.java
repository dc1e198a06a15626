package kicc.module;

import kicc.hijack.core.CommonUtils;

/**
 * 리더 모듈 공용 상태값
 * CurrentActivity : KiccReaderModule 이 설정하고 MicMsrManager 가 라이브러리 호출에 넘기는 화면 구분값
 * MediaControl : MsrKiccModule 의 미디어 제어 상태
 */
public class CommonUtil {
	public static int CurrentActivity = Define.MAIN_ACTIVITY;
	public static int MediaControl = 0;

	public static String bytesToHex(byte[] bytes) {
		return CommonUtils.dbByteArrayToHexIn(bytes, bytes.length);
	}
}
