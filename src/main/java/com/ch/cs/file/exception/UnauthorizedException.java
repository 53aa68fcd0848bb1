/*
 * Checked CSException whose message is the given text after "authorize failure." with no space, so
 * "x" becomes "authorize failure.x".
 */
package com.ch.cs.file.exception;

/**
 * 认证异常信息
 */
public class UnauthorizedException extends CSException{
	

	private static final long serialVersionUID = -4781854118368491230L;

	public UnauthorizedException(String msg){
		super("authorize failure."+msg);
	}
}
