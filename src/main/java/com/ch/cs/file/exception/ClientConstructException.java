/*
 * Checked CSException subclass that passes its message on unchanged; PhotoAlbumClient's
 * constructor and factory declare it.
 */
package com.ch.cs.file.exception;

/**
 * FileClient 构造异常信息
 */
public class ClientConstructException extends CSException {

	private static final long serialVersionUID = -6332075999767876826L;

	public ClientConstructException(String msg) {
		super(msg);
	}
}
