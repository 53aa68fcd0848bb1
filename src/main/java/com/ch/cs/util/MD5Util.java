/*
 * Hashes a string's UTF-8 bytes with MD5 into hex text. Any failure prints its stack trace and
 * gives null.
 */
package com.ch.cs.util;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5Util {

	/**
	 * MD5 of the UTF-8 bytes of s, as 32 lower-case hex digits.
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte at two digits, e.g. -1 gives "ff", so 16
				// bytes always make 32 digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
