package kr.co.gallevel.common.van;

import java.util.Hashtable;

import kr.co.gallevel.common.string.StringHelper;

/**
 * 공통 VAN 결과
 * 
 */
public class CommonVanResult extends Hashtable<String, String> implements IVanResult {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** 결과가 정상인지 여부 */
	protected boolean isResultOk;

	/** 결과 메시지 */
	protected String message;

	/**
	 * 하위 클래스용 생성자
	 */
	protected CommonVanResult() {
	}

	/**
	 * 생성자
	 * 
	 * @param isOk
	 *            결과가 정상이면 true, 아니면 false
	 * @param message
	 *            결과 메시지
	 */
	public CommonVanResult(boolean isOk, String message) {
		// The flag and message are kept in fields, not in the map, so putting entries does not
		// change them.
		this.setValResult(isOk, message);
	}

	/**
	 * VAN 결과 정보를 설정한다.
	 * 
	 * @param isOk
	 *            결과가 정상이면 true, 아니면 false
	 * @param message
	 *            결과 메시지
	 */
	public void setValResult(boolean isOk, String message) {
		// Calling this again replaces both values, and the map entries stay as they were.
		this.isResultOk = isOk;
		this.message = message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.gallevel.common.van.IVanResult#isResultOk()
	 */
	@Override
	public boolean isResultOk() {
		return this.isResultOk;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.gallevel.common.van.IVanResult#getMessage()
	 */
	@Override
	public String getMessage() {
		return StringHelper.nvl(this.message, "");
	}

}
