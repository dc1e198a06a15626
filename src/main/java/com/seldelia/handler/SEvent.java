/*
 * Mutable holder for one event code, starting at SEVENT_UNKNOWN. SwipeHandler's watch loop and
 * headset receiver store codes here, and the constants are the values they compare against.
 */
package com.seldelia.handler;

public class SEvent {
	/**
	 * UNPLUG and PLUG equal the reduced headset states 0 and 1, so a headset state can be stored
	 * here unchanged.
	 */
	public static final int SEVENT_UNPLUG = 0;
	public static final int SEVENT_PLUG = 1;
	public static final int SEVENT_MSR = 2;
	public static final int SEVENT_BARCODE = 5;
	public static final int SEVENT_EMV_CONTROL = 16;
	public static final int SEVENT_EMV_DATA = 17;
	public static final int SEVENT_EMV_MSR = 18;
	public static final int SEVENT_SWIPE_INFO = 19;
	public static final int SEVENT_SECURED_MSR = 20;
	public static final int SEVENT_MCP_ICCARD = 21;
	public static final int SEVENT_MCP_MSR = 22;
	public static final int SEVENT_UNKNOWN = -1;
	
	private int sEvent = SEVENT_UNKNOWN;
	
	/**
	 * Package-private, so only classes in this package create instances.
	 */
	SEvent() {}
	
	public int getEvent(){
		return sEvent;
	}
	
	public void setEvent(int event){
		sEvent = event;
	}
}
