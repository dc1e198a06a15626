/*
 * Checked exception whose message also sits in a field, which getErrorMessage returns.
 */
package com.ralbelio.NRC.common;

public class NRCException extends Exception {

	private String errorMessage;
	
	public NRCException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
