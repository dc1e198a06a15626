/*
 * Holds one decode result code, unknown until set; SwipeLib copies the native decoder's result
 * into it for each reported event and returns it from GetResult.
 */
package com.SeldeLia.Swipe;

public class SResult {
	public static final int SRESULT_ERROR_FRAME = 0x00000000;
	public static final int SRESULT_ERROR_PARITY = 0x00000001;
	public static final int SRESULT_OK = 0x00000002;
	public static final int SRESULT_MSR_EMPTY = 0x00000003;		
	public static final int SRESULT_UNKNOWN = -1;
	
	private int sResult = SRESULT_UNKNOWN;
	
	SResult() {
	}
	
	public int getResult() {
		return sResult;
	}
	
	public void setResult(int value) {
		sResult = value;
	}
}
