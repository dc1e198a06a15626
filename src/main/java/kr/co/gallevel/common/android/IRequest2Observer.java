/*
 * Callbacks a RequesterForKeepLogined uses to report a result string or a failure.
 */
package kr.co.gallevel.common.android;

public interface IRequest2Observer {

	public void finish(RequesterForKeepLogined request , String resultString);
	public void fail(RequesterForKeepLogined request);
}
