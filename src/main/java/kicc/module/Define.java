/*
 * Holds the package's shared values: setting keys with their Korean or USE/NOTUSE values, device
 * model codes, activity request and result codes, transaction and card flags, reader and event
 * command codes, server and ini file names, and communication delays. A few fields (PASSWORD_OK,
 * RE_PASSWORD, COMM_FAIL_STR, BAT_VER, global_tabhost) are not final, so any class in the package
 * can overwrite them; they act as process-wide state that takes its initial value when the class
 * loads. The nested CustomLog drops every message it is given.
 */
package kicc.module;

import android.widget.TabHost;

/**
 * All members are static, so callers reach them through the class name and never need an instance.
 */
public class Define { //상수 정의 클래스

	//AUTO PREPARE
	static final String EZPLUS_MEMBER_CARD_INPUT = "CARD";
	static final String EZPLUS_MEMBER_PHONE_INPUT = "PHONE";
	static final String AS_PHONE_NUMBER = "1600-0000";

	// Process Name
	public static final String PROCESS_NAME = "kicc.module";

	// 디바이스 정의
	public static final String MOTOROLA_ATRIX_SKT = "MB-860";
	public static final String MOTOROLA_ATRIX_KT = "MB-861";
	public static final String OPTIMUS_BLACK = "LG-KU5900";
	public static final String SKY_S5 = "IM-A840S";
	public static final String GALAXY_S = "SHW-M110";
	public static final String GALAXY_K = "SHW-M130";
	public static final String GALAXY_S2 = "SHW-M250";
	public static final String GALAXY_S3_3G = "SHW-M440";
	public static final String GALAXY_TAB7 = "SHW-M180";
	public static final String GALAXY_TAB10 = "SHW-M380";
	public static final String GALAXY_S2_LTE = "SHV-E120";
	public static final String GALAXY_S3_LTE = "SHV-E210";
	public static final String GALAXY_NOTE = "SHV-E160";

	/**
	 * Settings are stored under these Korean labels, and each key is paired with the VAL_
	 * constants that follow.
	 */
	static final String KEY_PRINTNUM = "전표출력장수";
	public static final String KEY_CODETYPE = "부가코드";
	static final String KEY_READERTYPE = "리더기종류";
	static final String KEY_PIN = "IC비밀번호사용";
	static final String KEY_EMVMS = "EMVMS사용";
	static final String KEY_ET223 = "ET223사용";
	static final String KEY_CREDITTYPE = "신용거래방법";

	static final String VAL_CUSTOMERTYPE = "고객";
	static final String VAL_CREDITTYPE = "신용";
	static final String VAL_DISTRIBUTIONTYPE = "유통";
	static final String VAL_SPECIALTYPE = "특수";
	/**
	 * Several keys share the same value text (VAL_BTPUSE, VAL_PINUSE and VAL_EMVMSUSE are all
	 * "USE"), so a stored value only has meaning together with the key it was read under.
	 */
	static final String VAL_BTPUSE = "USE";
	static final String VAL_BTPNOTUSE = "NOTUSE";

	static final String VAL_READER_USB = "USB형";
	static final String VAL_READER_MIC = "MIC형";
	static final String VAL_PINUSE = "USE";
	static final String VAL_PINNOTUSE = "NOTUSE";
	static final String VAL_EMVMSUSE = "USE";
	static final String VAL_EMVMSNOTUSE = "NOTUSE";
	public static final String VAL_CODEUSE = "사용";
	static final String VAL_CODENOTUSE = "미사용";
	static final String VAL_PRINTONE = "1장";
	static final String VAL_PRINTTWO = "2장";

	//ET223 사용 여부
	static final int ET223_OFF = 100;
	static final int ET223_ON = 101;

	static final String FLAG_YES = "Y";
	static final String FLAG_NO = "N";


	//Command-MainActivity
	static final String MSG_SUCCESS = "SUCCESS";
	static final String MSG_FAIL = "FAIL";
	static final String MSG_TIMEOUT = "TIMEOUT";

	//USB Mic Kind
	static final char NON_CHECK = 0x00;
	public static final char CRC_CHECK = 0x01;
	static final char LRC_CHECK = 0x02;

	// Communication Interval
	//키드 서버 통신 시간
	static final int DELAY_8  = 110;
	static final int DELAY_16 = 210;
	static final int DELAY_32 = 500;
	//MSR 리더기 통신 시간
	static final int HIJACK_DELAY_8 = 350;
	static final int HIJACK_DELAY_16 = 700;
	static final int HIJACK_DELAY_32 = 900;
	/**
	 * The transmit intervals change only slightly across the three suffixes (36 to 39), unlike the
	 * reader delays above them (350 to 900).
	 */
	static final int HIJACK_TX_INTERVAL_8 = 36;
	static final int HIJACK_TX_INTERVAL_16 = 37;
	static final int HIJACK_TX_INTERVAL_32 = 39;
	static final int HIJACK_RX_SHORTINTERVAL = 56;
	static final int HIJACK_RX_LONGINTERVAL = 131;


	//카드 암호화 플래그 
	public static final char ENC_KICC = (char)0x10;	
	public static final char ENC_3DES = (char)0x0001;		
	static final char ENC_NON  = (char)0x00;	

	/**
	 * Passed where KiccModule's read and write calls expect a char terminateCmd.
	 */
	static final char ESC_TERMINATE_CMD = (char)0x02;

	//카드 관련 플레그 
	static final char FLAG_ENCRYPT = (char)0x11;	
	static final char FLAG_DECRYPT = (char)0x12;	



	/**
	 * These strings join a host and a port with a slash, while PKDownIP holds a host only;
	 * KiccModule.JNIcommControlNetConnect receives such a string as its Ip argument.
	 */
	static final String MerchantDLIP = "203.0.113.21/24100";
	static final String RealIP = "203.0.113.21/25740"; // mall
	static final String TestIP = "203.0.113.55/25240"; // mall test

	public static final String PKDownIP = "203.0.113.21";
	/**
	 * Bare file names with no directory part, so the location is decided wherever they are opened.
	 */
	static final String SIGN_FILE = "sign.ini";
	public static final String SHOP_FILE = "shop.ini";
	static final String SEC_FILE = "sec.ini";
	static final String ECM_FILE = "ecm.ini";
	
	public static final String ICMSR_FILE = "ICMSR.ini";
	//tag 사이즈
	public static final int MAX_TAG_SIZE = 1000;

	/**
	 * Expected password length in characters.
	 */
	static final int PASSWORD_LEN = 4;
	/**
	 * Mutable flags with no synchronization, starting false on class load; any class in the
	 * package may set them.
	 */
	static boolean PASSWORD_OK = false;
	static boolean RE_PASSWORD = false;
	/**
	 * Public and not final, so the shared failure text can be replaced at run time for every
	 * caller.
	 */
	public static String COMM_FAIL_STR = "통신 장애입니다.\n\n다시 시도해 주세요.\n\n";

	//BAT Version
	public static String BAT_VER = "0";

	//환경 설정
	static final int SETTING_SELECT_ACTIVITY = 11;
	static final int SETTING_SHOPDOWN_ACTIVITY = 12;
	static final int SETTING_TAXTIP_ACTIVITY = 13;
	static final int SETTING_PASSWORD_ACTIVITY = 14;
	static final int SETTING_CREDIT_ACTIVITY = 15;
	public static final int OPTION_SETSPEED_ACTIVITY = 20;
	public static final int OPTION_READERAUTH_ACTIVITY = 21;

	//MMS ACTIVITY
	static final int MMS_ACTIVITY = 17;

	//멀티미디어 수신 Flag
	static final int MEDIA_MOUNT_EXCUTE = 1;
	static final int MEDIA_UNMOUNT_EXCUTE = 2;
	static final String MSG_MEDIA_MOUNT = "MOUNT";
	static final String MSG_MEDIA_UNMOUNT = "UNMOUNT";
	static final String MSG_MEDIA_SHARE = "SHARE";

	//Transaction Type
	static final char TRTYPE_CREDIT_APPROVAL = (char)0x01;
	/**
	 * Transaction codes run without gaps from 0x01 to 0x1C, each one greater than the one before,
	 * 28 codes in all.
	 */
	static final char TRTYPE_CREDIT_TODAY_CANCEL = (char)0x02;
	static final char TRTYPE_CREDIT_CANCEL = (char)0x03;
	static final char TRTYPE_CREDIT_POINT_APPROVAL = (char)0x04;
	static final char TRTYPE_CREDIT_POINT_TODAY_CANCEL = (char)0x05;
	static final char TRTYPE_CREDIT_POINT_CANCEL = (char)0x06;
	static final char TRTYPE_CASH_CUSTOMER_APPROVAL = (char)0x07;
	static final char TRTYPE_CASH_CUSTOMER_CANCEL = (char)0x08;
	static final char TRTYPE_CASH_BIZ_APPROVAL = (char)0x09;
	static final char TRTYPE_CASH_BIZ_CANCEL = (char)0x0a;
	static final char TRTYPE_EZPLUS_SAVE = (char)0x0b;
	static final char TRTYPE_EZPLUS_SAVE_CANCEL = (char)0x0c;
	static final char TRTYPE_EZPLUS_USE = (char)0x0d;
	static final char TRTYPE_EZPLUS_USE_CANCEL = (char)0x0e;
	static final char TRTYPE_EZPLUS_INQUIRY = (char)0x0f;
	static final char TRTYPE_CASHBAG_SAVE = (char)0x10;
	static final char TRTYPE_CASHBAG_SAVE_CANCEL = (char)0x11;
	static final char TRTYPE_CASHBAG_USE  = (char)0x12;
	static final char TRTYPE_CASHBAG_USE_CANCEL = (char)0x13;
	static final char TRTYPE_CASHBAG_DISCOUNT = (char)0x14;
	static final char TRTYPE_CASHBAG_DISCOUNT_CANCEL = (char)0x15;
	static final char TRTYPE_CASHBAG_INQUIRY = (char)0x16;
	static final char TRTYPE_EZPLUS_MEMBER_REGISTER = (char)0x17;
	static final char TRTYPE_EZPLUS_MEMBER_INQUIRY = (char)0x18;
	public static final char TRTYPE_EZPLUS_MEMBER_ADJUST_CONFIRM = (char)0x19;
	public static final char TRTYPE_EZPLUS_MEMBER_ADJUST_REQUEST = (char)0x1A;
	static final char TRTYPE_EZPLUS_MEMBER_REISSUE = (char)0x1B;
	static final char TRTYPE_SHOPINFO_SEARCH = (char)0x1C;


	//Activity 상수
	public static final int INPUT_CARD_ACTIVITY = 1;
	static final int INPUT_POINT_ACTIVITY = 2;
	static final int INPUT_AMOUNT_ACTIVITY = 3;
	static final int INPUT_SIGN_ACTIVITY = 4;
	static final int INPUT_APPROVAL_ACTIVITY = 5;
	static final int CASH_CUSTOMER_ACTIVITY = 8;
	static final int CASH_BIZ_ACTIVITY = 9;
	static final int CASH_AMOUNT_ACTIVITY = 10;


	static final int POINT_ACTIVITY = 16;
	static final int COMM_MANAGER_ACTIVITY = 6;
	static final int PROGRESS_BAR = 8;
	/**
	 * Input mode codes 0x21 (swipe) and 0x22 (key-in) are ints, while CARD_KEYIN and CARD_SWIPE
	 * below are one-character strings.
	 */
	public static final int INPUT_CARD_KEYIN = 0x22;
	public static final int INPUT_CARD_SWIPE = 0x21;

	//카드 정보
	static final String CARD_KEYIN = "@";
	static final String CARD_SWIPE = "A";
	/**
	 * 0x31 to 0x33 are the characters '1' to '3', so these flags appear as digits when placed in
	 * text.
	 */
	public static final char FLAG_CREDIT_CARD = (char)0x31;
	public static final char FLAG_POINT_CARD = (char)0x32;
	public static final char FLAG_NORMAL_CARD = (char)0x33; 
	static final String POINT_TRAN_CASH = "1";
	static final String POINT_TRAN_CREDIT = "2";

	//Activity Result Code
	static final int MAIN_ACTIVITY = 0;
	static final int DISPLAY_RESULT_ACTIVITY = 7;

	//Tab Host
	static TabHost global_tabhost;

	// USB Control Command
	public final static String COMMAND = "command";

	/**
	 * Receive start and the four input indicators use 0 to 4, while text card info and reader
	 * detection use 98 and 99, outside that range.
	 */
	public final static int MSR_TEXT_CARDINFO_RECEIVE = 98;
	public final static int MSR_READER_DETECT = 99;
	public final static int MSR_DATA_RECEIVE_START = 0;
	public final static int MSR_DATA_INDICATOR_USB = 1;
	public final static int MSR_DATA_INDICATOR_MIC = 2;
	public final static int MSR_DATA_INDICATOR_NFC = 3;
	public final static int MSR_DATA_INDICATOR_KEYIN = 4;

	/**
	 * Holds the same value as CRC_CHECK, kept under a separate name for responses.
	 */
	public final static char CRC_CHECK2 = (char) 0x01; //RESPONSE용
	public final static char RESPONSE_TERMINATE_CMD = (char) 0x01;

	//Mic Reader Data Reception Flag
	public static final int MIC_THREAD_IDLE = 0x51;
	public static final int MIC_THREAD_USED = 0x50;

	//Mic Request Command
	public static final int MIC_MSR_POWER_UP = 0x04;
	public static final int MIC_MSR_POWER_DOWN = 0x03;
	public static final int MIC_MSR_RECONNECT = 0x05;
	public static final int MIC_MSR_RELEASE = 0x02;
	public static final int MIC_MSR_KEY_SEND = 0x5f;
	public static final int MIC_MSR_CARDREAD_REQ_DISPLAY = 0x60;
	public static final int MIC_MSR_CLEAR_BUFFER = 0x61;

	//Bluetooth Command
	public static final int EVENT_MSR_READ_COMPLETE = 0x01;
	public static final int EVENT_MSR_READ_FAIL = 0x02;
	public static final int EVENT_MSR_REQUIRE_READ = 0x03;
	public static final int EVENT_MSR_CHK_COMPLETE = 0x04;
	public static final int EVENT_MSR_ENCRYPT_SEND = 0x06;
	public static final int EVENT_COMM_COMPLETE = 0x0A;
	public static final int EVENT_COMM_START = 0x0B;
	public static final int EVENT_MSR_CONNECT_REQUIRE = 0x08;
	public static final int EVENT_MSR_DATA_RECEIVING = 0x09;
	public static final int EVENT_MSR_DISPLAYBATTERY = 0x0C;
	public static final int EVENT_ENC_CARD_RECEIVE = 0x0D;
	public static final int EVENT_MSR_PSN_RECEIVING = 0x0E;
	public static final int EVENT_MSR_RECONNECT = 0x0F;
	public static final int EVENT_COMM_DECOMPLETE = 0x10;

	/**
	 * Action string and command values of the Android music player's service-command broadcast;
	 * sent with the "command" extra set to pause or stop, it asks that player to halt playback.
	 */
	public final static String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	public final static String MUSIC_COMMAND_PAUSE = "pause";
	public final static String MUSIC_COMMAND_STOP = "stop";

	//로그 출력 (출력하지 않음)
	public static class CustomLog {
		/**
		 * Every method has an empty body, so calls write nothing, though any string building in
		 * the arguments still runs at the call site.
		 */
		public static void i(String tag, String message) {}

		public static void w(String tag, String message) {}

		public static void d(String tag, String message) {}

		public static void e(String tag, String message) {}
	}

}
