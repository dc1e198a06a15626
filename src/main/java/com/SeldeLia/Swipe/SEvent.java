/*
 * Holds one event code, unknown until set; SwipeLib writes headset plug states and decoder events
 * into it through setEvent.
 */
package com.SeldeLia.Swipe;

public class SEvent {
	
	public static final int SEVENT_PLUG = 0x00000001;
	public static final int SEVENT_UNPLUG = 0x00000000;

	public static final int SEVENT_BARCODE = 0x00000005;	
	
	public static final int SEVENT_MSR = 0x00000002;
	public static final int SEVENT_UNKNOWN = -1;	
	
	private int sEvent = SEVENT_UNKNOWN;
	
	SEvent() { }
	
	public int getEvent() {
		return sEvent;
	}
	
	public void setEvent(int value) {
		sEvent = value;
	}
}
