package com.ixsarix.exceptions;

/**
 * Checked exception with an optional message.
 */
public class OverflowException extends Exception {

	public OverflowException() {
		super();
	}
	
	public OverflowException(String msg){
		super(msg);
	}
}
