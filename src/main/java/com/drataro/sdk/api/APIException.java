/*
 * Exception that carries an API result code next to its message; getMsg returns the same text that
 * is passed to super.
 */
package com.drataro.sdk.api;

/**
 * API 오류 (결과 코드와 메시지)
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;
	private String msg;

	public APIException(String code, String msg) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
