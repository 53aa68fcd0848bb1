/*
 * Unchecked exception that ClientThread.run throws when a connection to the host is refused.
 */
package com.ch.cs.file.exception;

/**
 * 网络异常
 */
public class NetworkExcption extends RuntimeException {

	private static final long serialVersionUID = 2148828456879039141L;

	public NetworkExcption(String msg) {
		super(msg);
	}
}
