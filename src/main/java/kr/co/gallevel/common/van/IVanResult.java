package kr.co.gallevel.common.van;

/**
 * VAN 결과를 위한 Interface 
 *
 */
public interface IVanResult {

	/**
	 * 결과가 정상인지 반환한다.
	 * @return VAN 결과가 정상이면 true, 아니면 false
	 */
	boolean isResultOk();

	/**
	 * VAN 결과 메시지를 반환한다.
	 * @return 메시지. <b>Null 일 수 없다. </b>
	 */
	String getMessage();
}
