/*
 * A checked exception for failed network requests. It can carry a message, a cause and a numeric
 * status code.
 */
package com.obvera.cxtx.network;

public class CXTXNetException extends Exception {
	private static final long serialVersionUID = -2623309261327598087L;
	/**
	 * Stays -1 unless one of the two constructors that take statusCode sets it; getStatusCode
	 * returns it.
	 */
	private int statusCode = -1;

	public CXTXNetException(Exception cause) {
		super(cause);
	}

	public CXTXNetException(String msg) {
		super(msg);
	}

	public CXTXNetException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public CXTXNetException(String msg, Exception cause) {
		super(msg, cause);
	}

	public CXTXNetException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

}
