/*
 * Unchecked exception that ClientThread throws when the upload-token request or the handling of
 * its reply fails.
 */
package com.ch.cs.file.exception;

/**
 * 服务器异常
 */
public class ServerExcption extends RuntimeException {

	private static final long serialVersionUID = -7418882556796519035L;

	public ServerExcption(String msg) {
		super(msg);
	}
}
