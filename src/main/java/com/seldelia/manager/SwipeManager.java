/*
 * Wraps a native card-reader library behind Java getters. Creating an instance loads both native
 * libraries, and each getter then forwards to a native sni method. A few getters reshape the
 * result: one pads the serial number into a fixed-width string, and others scale the raw battery
 * reading and map it to a percentage. The native methods can only be called after the libraries
 * are loaded, so an instance must be created first.
 */
package com.seldelia.manager;

public class SwipeManager {
	private static final int 		BATT_ADC = 539028;

	public SwipeManager()
	{
		// Each new instance repeats both loads; a library that the same class loader has already
		// loaded is not loaded again.
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeManager");
	}
	public String GetSwVer()
	{
		return sniGetSwVersion();
	}
	public String GetFwVer()
	{
		return sniGetFwVersion();
	}
	public int GetSerialNo()
	{
		return sniGetSerialNo();
	}
	public String 	GetSerialString()
	{
		String strNo;
		// For serial 4321 the string has length 4, which gives "K0004321"; a string longer than
		// seven characters falls to the default.
		String strS = Integer.toString(sniGetSerialNo());
	
		// "K" followed by the serial number zero-padded to seven digits
		switch (strS.length()) {
			case 1:strNo = "K000000"+strS;break;
			case 2:strNo = "K00000"+strS;break;
			case 3:strNo = "K0000"+strS;break;	
			case 4:strNo = "K000"+strS;break;		
			case 5:strNo = "K00"+strS;break;		
			case 6:strNo = "K0"+strS;break;
			case 7:strNo = "K"+strS;break;
			default:strNo = "K0000000";break;
		}
	
		return strNo;
	}
	public int		GetBatteryLife()
	{
		// The int product overflows once the raw reading is above 3984. For raw 700,
		// 377319600/1000000 = 377, which lands in the second band: 20+17*8/5 = 47.
		int bat_volt = sniGetBatteryLevel()*BATT_ADC/1000000;
		int bat;
		
		// piecewise mapping of the battery voltage to a remaining-charge percentage
		if (bat_volt>410) bat = 100;
		else if (bat_volt>360) bat = 20+(bat_volt-360)*8/5;
		else if (bat_volt>350) bat = 5+(bat_volt-350)*3/2;
		else if (bat_volt>330) bat = 1+(bat_volt-330)/5;
		else bat = 1;		
		
		return bat;
	}
	
	public int		GetBatteryVolt()
	{
		return sniGetBatteryLevel()*BATT_ADC/1000000;
	}
		
	public int 		GetCount()
	{
		return sniGetSwipeCount();
	}
	public String	GetPlainTrack2()
	{
		return sniGetPlainTrack2();
	}
	public String 	GetBarCodeData()
	{
		return sniGetPlainTrack2();
	}

	public String  	GetJniVersion()
	{
		return sniGetVersion();
	}
	public String GetEmvTrack2()
	{
		return sniGetEmvTrack2();
	}
	public String GetEmvCardHName()
	{
		return sniGetEmvCardHName();
	}
	public byte[] GetSecuredTrackII()
	{
		return sniGetSecuredTrackII();
	}
	public int GetCardType()
	{
		return sniGetCardType();
	}
	public byte[] GetMcpData()
	{
		return sniGetMcpData();
	}
	public	short GetDisplayCardNo()
	{
		return sniGetDisplayCardNo();
	}
	public String McpProcess(byte[] inputData)
	{
		return	sniMcpProcess(inputData);
	}
	
	public native String	sniGetSwVersion(); 
	public native String    sniGetFwVersion();
	public native int		sniGetSerialNo();
	public native int		sniGetBatteryLevel();
	public native int		sniGetSwipeCount();
	public native String	sniGetPlainTrack2();
	public native String	sniGetVersion();
	public native String	sniGetEmvTrack2();
	public native String	sniGetEmvCardHName();
	public native byte[] 	sniGetSecuredTrackII();
	public native int 		sniGetMsrLength();
	public native int 		sniGetCardType();
	public native byte[] 	sniGetMcpData();
	public native short 	sniGetDisplayCardNo();
	public native String	sniMcpProcess(byte[] inputData);
}
