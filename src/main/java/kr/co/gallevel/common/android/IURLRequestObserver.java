/*
 * Callbacks a URLRequester uses to report a result string or a failure.
 */
package kr.co.gallevel.common.android;

public interface IURLRequestObserver {

	public void finish(URLRequester request, String resultString);
	public void fail(URLRequester request);
	
}
