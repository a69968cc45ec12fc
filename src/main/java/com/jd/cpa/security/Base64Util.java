/*
 * Static helpers over Android's Base64 codec. The two string methods use DEFAULT flags and the
 * platform charset, and return null on failure. The byte-array methods throw instead and come in
 * two forms: a standard one without line breaks, and a URL-safe one without padding.
 */
package com.jd.cpa.security;

import android.util.Base64;

public class Base64Util {

	/**
	 * 将字符串编码为 base64
	 * 
	 * @param string 原始字符串
	 * @return 编码结果，失败时为 null
	 */
	public static String encodeBase64String(String string){
		try {
			return Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 将 base64 解码为字符串
	 * 
	 * @param base64Code base64 字符串
	 * @return 解码结果，失败时为 null
	 */
	public static String decoderBase64String(String base64Code){
		try {
			byte[] b = Base64.decode(base64Code, Base64.DEFAULT);
			return new String(b);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] decode(String base64) throws Exception {
        return Base64.decode(base64.getBytes(), Base64.NO_WRAP);
    }
	
	public static String encode(byte[] bytes) throws Exception {
        return new String(Base64.encode(bytes, Base64.NO_WRAP));
    }
	
	/**
	 * Pairs with encodeUrl, where '-' and '_' replace '+' and '/', with no line breaks and no '='
	 * padding.
	 */
	public static byte[] decodeUrl(String base64) throws Exception {
        return Base64.decode(base64.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
	
	public static String encodeUrl(byte[] bytes) throws Exception {
        return new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }
}
