/*
 * A runtime exception type carrying an optional message and cause, with one constructor for each
 * combination of the two.
 */
package com.solvivo.neighbor.base;

public class SolviVoNetException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SolviVoNetException() {
	}

	public SolviVoNetException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SolviVoNetException(String detailMessage) {
		super(detailMessage);
	}

	public SolviVoNetException(Throwable throwable) {
		super(throwable);
	}
}
