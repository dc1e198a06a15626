/*
 * Callbacks that SwipeDriver gives to registered listeners: swipe data, battery level, device plug
 * and unplug, and requests to read again.
 */
package kr.co.gallevel.common.driver.swipe;

import com.seldelia.handler.SwipeHandler;

public interface ISwipeListener extends SwipeHandler.OnSwipeEventCallback{
	public void OnSwipeEvent(int iEvent, int iTrack, String sTrack);
	public void battLife(int life);
	public void connectedDevice(SwipeDriver swipedriver);
	public void disconnectedDevice(SwipeDriver swipedriver);
	public void retryRead(SwipeDriver swipedriver);
}
