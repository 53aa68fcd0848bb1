/*
 * Checked base exception that only carries a message; ClientConstructException and
 * UnauthorizedException extend it.
 */
package com.ch.cs.file.exception;

public class CSException extends Exception {

	private static final long serialVersionUID = -5130238285935553927L;

	public CSException(String msg) {
		super(msg);
	}
}
