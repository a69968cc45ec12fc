/*
 * Hashes the UTF-8 bytes of a string with MD5 and spells the 16-byte digest as hex.
 */
package com.jd.cpa.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * 计算字符串（UTF-8）的 MD5
	 * 
	 * @param string 原始字符串
	 * @return 32 位小写十六进制结果，失败时为 null
	 */
	public static String MD5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, which prints as
				// "ff", and %02x pads 5 to "05".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
