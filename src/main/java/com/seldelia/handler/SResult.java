/*
 * Mutable holder for one result code, defaulting to SRESULT_UNKNOWN. SwipeHandler's watch loop
 * copies the native decoder's result into it alongside each event it handles.
 */
package com.seldelia.handler;

public class SResult {
	public static final int SRESULT_ERROR_FRAME = 0;
	public static final int SRESULT_ERROR_PARITY = 1;
	public static final int SRESULT_OK = 2;
	public static final int SRESULT_MSR_EMPTY = 3;
	public static final int SRESULT_SCAN_FAIL = 6;
	public static final int SRESULT_POWER_ON = 7;
	public static final int SRESULT_POWER_OFF = 8;
	public static final int SRESULT_ERROR_CARDNO = 9;
	public static final int SRESULT_STATUS = 10;
	public static final int SRESULT_LRC = 11;
	public static final int SRESULT_ICCARD_INSERT = 12;
	public static final int SRESULT_ICCARD_EJECT = 13;
	public static final int SRESULT_UNKNOWN = -1;
	
	private int sResult = SRESULT_UNKNOWN;
	
	/**
	 * Package-private, so only classes in this package create instances.
	 */
	SResult() {}
	
	public int getResult(){
		return sResult;
	}
	
	public void setResult(int result){
		sResult = result;
	}

}
