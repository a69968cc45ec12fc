/*
 * Loads the native library behind the encryption entry points and records the outcome in load.
 * Callers should check load first, because calling a native method whose library is not loaded
 * throws UnsatisfiedLinkError.
 */
package com.jd.cpa.security;

import android.content.Context;
import android.util.Log;

public class EncryptUtil {
	private static final String TAG = EncryptUtil.class.getSimpleName();	
	public static boolean load = false;
	private static final int RETRY_TIMES=3;
	
	public static void tryLoadLibrary(){
		int retries=0;
		// Tries at most three times and stops at the first success. If every attempt fails, load
		// stays false. The logged count is the zero-based attempt number.
		while(retries<RETRY_TIMES){
			try{
				System.loadLibrary("jdcpaEncryptUtil");
				load = true;
				if (CpaConfig.Logable) {
					Log.i(TAG, "load library successful " + retries);
				}
				break;
			}catch (UnsatisfiedLinkError e){
				load=false;
				if (CpaConfig.Logable) {
					Log.e(TAG, "load library UnsatisfiedLinkError " + retries);
					e.printStackTrace();
				}
			}
			retries++;
		}
	}

	public native static byte[] encrypt(Context context, byte[] bytes, int length, boolean fallback, int cryptId, int partition);

	public native static byte[] encryptSign(Context context, byte[] bytes, int length, boolean fallback, int cryptId, int partition);

	public native static byte[] encryptHead(Context context, byte[] bytes, int length, boolean fallback);
}
