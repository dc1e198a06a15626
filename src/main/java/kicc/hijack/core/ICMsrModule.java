package kicc.hijack.core;

import android.content.Context;

/**
 * ED-944 IC 리더기 모듈 (오디오 잭 통신)
 */
public class ICMsrModule {

	public static final int MODE_READ = 0;
	public static final int MODE_SPEED_UNKNOWN = 1;
	public static final int MODE_AUTH = 2;

	public interface OnReaderDataCb {
		void onReaderMsg(String message);
		void onReaderEject();
		void onIcError(String errMsg);
		void onICDetectStart();
		void onGetScratchCardNo(String type, String msg);
		void onGetEncData(String msg);
		void onGetDisplayCardNo(String msg);
		void onGetBat(int nBat, String ver, String serial);
		void onCommError();
		void onReadingComplete();
		void onSpeedCheckStart();
		void onSpeedCheckStop(int status);
		void onAuthStart();
		void onAuthStop(int status);
		void onReaderError();
		void onByICCard();
		void onBatRemove();
		void onReadingStart();
		void onNeedAuth();
		void onGetEmvData(String emvData);
	}

	public void setOnReaderDataCb(OnReaderDataCb cb, Context context, int mode) {
	}

	public static void onReaderStart() {
	}

	public static void onReaderStop() {
	}

	public static void startCardReading(String trtype, int amount, String TID, String InputType) {
	}
}
