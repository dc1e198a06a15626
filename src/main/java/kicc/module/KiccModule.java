package kicc.module;

/**
 * KICC Library Module
 */
public class KiccModule {

	/**
	 * An instance is needed only for the two instance natives, JNIcommControlNetRead and
	 * JNImakeMsgDecryptMsg. Every other call is static.
	 */
	public KiccModule(){


	}

	/**
	 * 서버 접속을 위한 함수
	 *
	 * @param connectMode 접속모드
	 * @param Ip 접속서버 (TestIP, RealIP, PKDownIP)
	 */	
	public static native int JNIcommControlNetConnect(char connectMode, String Ip);

	/**
	 * 서버 접속 해제 함수
	 */		
	public static native int JNIcommControlNetClose();
	
	/**
	 * 데이타 송신을 위한 함수
	 *
	 * @param crcCheck : crc 포함 여부<br> 
	 * @param terminateCmd : 데이타 종료 문자<br><br>
	 * @param data : 송신 데이타 <br><br>
	 * @param len : 송신 데이타 길이 <br><br>
	 */	
	public static native int JNIcommControlNetWrite(char crcCheck, char terminateCmd, byte[] data, int len);

	/**
	 * Instance method with package access, so it is reachable only through a KiccModule object
	 * inside kicc.module. Unlike the _Shop read, it also takes the server Ip.
	 */
	native int JNIcommControlNetRead(char crcCheck, char terminateCmd, int length, int interval, char esc, String Ip);

	/**
	 * 데이타 수신을 위한 함수
	 *
	 * @param crcCheck : crc 포함 여부<br> 
	 * @param terminateCmd : 데이타 종료 문자<br><br>
	 * @param length : 수신 데이타 길이 <br><br>
	 * @param interval : 대기시간 <br><br>
	 */	
	public static native byte[] JNIcommControlNetRead_Shop(char crcCheck, char terminateCmd, int length, int interval, char esc);

	//=======================================================
	//PACKET 관련 함수
	//=======================================================
	public static native byte[] JNIsetPacketData(int shopInfoLength, int signLength, int printType, String sData, int length, int timeout);
	/**
	 * Same parameters as JNIsetPacketData, except that the payload arrives as a byte array.
	 */
	public static native byte[] JNIsetPacketDataByte(int shopInfoLength, int signLength, int printType, byte[] sData, int length, int timeout);
	public static native byte[] JNIsetPacketDataHex(int shopInfoLength, int signLength, int printType, String sData, int length, int timeout);
	public static native int JNIpacketAnalyze(String sData, int index, int length);

	//=======================================================
	//DECRYPT 관련 함수
	//=======================================================
	public static native byte[] JNIgetDecPosMsrData(String number, String expirationDate, String serviceCode); // 단말기 입력 카드 정보 복호화
	public static native byte[] JNIgetDecPosMsrDataD3(String psn, String cardInfo); // 단말기 입력 카드 정보 복호화
	public static native byte[] JNIgetEncPosMsrData(String karea, String info1, String info2);
	public static native byte[] JNIgetEncPosMsrDataD3(String psn, String cardinfo);


	//=======================================================
	//Response 관련 함수
	//=======================================================
	public static native byte[] JNImsrControlSaveMsrData(int iTran, byte[] pkgData, int erLen, int printCnt, int dataSize); // Mic Reader Response
	public static native byte[] JNImakeMsgCryptCardData (int cardOption, int source, byte[] sData, int iEncrypt, int iSourceLen);
	public static native byte[] JNImsrControlGetRandomKey(int length);
	native byte[] JNImakeMsgDecryptMsg(byte[] sResult, int iTag);
	public static native byte[] JNImakeMsgCryptData (byte[] sData, int length, int iKseries);
	public static native byte[] JNIgetKiccCRC(String strSource);
	public static native byte[] JNIgetKiccMakePK(String destIp, String keydata, int type );
	public static native byte[] JNIgetMsrCompress(String plainData); // Compress - Bluetooth Reader Data
	public static native byte[] JNIgetMsrUnCompress(String pszSource, int nLen);
	public static native byte[] JNImakeMsgCheckCardData(byte[] resultData, int encryptLen, int tag, char encryptFlag, int cardOption);
	public static native byte[] JNImakeMsgRLog(byte[] sData, int slen );
	public static native byte[] KiccDownShopInfo(String vAN, String keyValue, String mall, String vanDeviceID, String agentCode, String merchantNumber, int merchantKey, String devicdID);
	public static native byte[] KiccApproval(int option, String tr1, int option2, int option3, String tr2, String tr3, String tr4, int option4, int option5,String tr5, String macAdd, String agent, String opt);
	public static native byte[] KiccRollBack(String trNo, int option1, int option2, String tr1, String tr2);
	public static native byte[] KiccRollBackA(String trNo, int option1, int option2, String tr1, String tr2, String tr3);
	public static native byte[] KiccClearShopInfo(String vAN);
	public static native byte[] KiccMsrPkDown(String van, String keyValue, String mall, String code, String delString, int instMonth, int option);
	public static native byte[] KiccMsrTpkDown(String van, String keyValue, String mall, String code, String delString, String merchantKey, int option, int option2);
	public static native byte[] KiccGetTRNO(String van, String keyValue);
	public static native byte[] KiccGetShopInfo(String van, String keyValue);
	public static native byte[] KiccGetVersion();

	//=======================================================
	//ISAM Control Function
	//=======================================================
	public static native byte JNImsrControlInitBuf();
	/**
	 * Returns a single LRC byte computed over length bytes of sData.
	 */
	public static native byte JNImsrControlUsbMsrgenerateLRC(byte[] sData, int length);
	public static native byte[] JNImsrControlGetMicMsrPsn();
	public static native byte[] JNImsrControlMsrPSNDecrypt(byte[] sData, int length);
	public static native byte[] JNImsrControlMsrTextCardNumDecrypt(int option1, byte sData[], int option2, int option3);


	//Load Library
	static{
		// Runs once, when the class is first initialized, before any native method here can
		// resolve. The libraries load in this order. If one is missing, the UnsatisfiedLinkError
		// stops the rest and the class fails to initialize, so later uses throw
		// NoClassDefFoundError.
		System.loadLibrary("UtilKicc");
		System.loadLibrary("KiccCommLibrary");
		System.loadLibrary("CommUtil");
	}
}
