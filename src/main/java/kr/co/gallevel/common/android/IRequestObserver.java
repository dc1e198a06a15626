/*
 * Callbacks a Requester uses to report a result string or a failure.
 */
package kr.co.gallevel.common.android;

public interface IRequestObserver {

	public void finish(Requester request , String resultString);
	public void fail(Requester request);
}
