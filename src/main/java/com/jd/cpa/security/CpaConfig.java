/*
 * Static SDK settings: the HTTP method, the version and client tags, the preference keys, the
 * timeout, a logging switch, and the test and beta flags that choose the request host. Both flag
 * setters go through setTest, which keeps IS_DEVELOP equal to IS_TEST or IS_BETA. The host getters
 * read the flags on each call, so a change affects only URLs built after it.
 */
package com.jd.cpa.security;

public class CpaConfig {
	/**
	 * http方法
	 */
	enum MethodType {
		POST, GET
	}

	/**
	 * 设置Cpa http协议发送方法
	 */
	protected static final MethodType HTTP_METHOD_TYPE = MethodType.POST;

	/**
	 * SDK 版本与客户端标识
	 */
	protected static final String SDK_VERSION = "1.5.0";
	protected static final String SDK_CLIENT = "cpasdk";
	
	private static final String CPA_HOST_PRODUCT = "http://api.vendor.example/client.action";
	private static final String CPA_HOST_TEST = "http://cpa-test.vendor-beta.example/newCpa";
	private static final String CPA_HOST_BETA = "http://api.vendor-beta.example/client.action";
	
	private static final String CPATALK_HOST_TEST = "http://cpa-test.vendor-beta.example/newCpaTalk";
	
	protected static final String CPA_PREFERENCES = "jdAndroidClient";
	protected static final String SHARED_PREFERENCES_ALREADY_CPA = "cpaFlag";
	
	protected static final int HTTP_TIMEOUT = 60000;
	
	
	public static boolean Logable = false;
	private static boolean IS_TEST = false;
	private static boolean IS_BETA = false;
	private static boolean IS_DEVELOP = false;
	
	public static boolean isIS_TEST() {
		return IS_TEST;
	}

	public static void setIS_TEST(boolean isTest) {
		// Passes the current beta flag back in, so that IS_DEVELOP is recomputed from both flags.
		setTest(isTest, IS_BETA);
	}

	public static boolean isIS_BATE() {
		return IS_BETA;
	}

	public static void setIS_BATE(boolean isBeta) {
		setTest(IS_TEST, isBeta);
	}

	public static void setTest(boolean isTest, boolean isBeta){
		IS_TEST = isTest;
		IS_BETA = isBeta;
		
		if (isTest || isBeta) {
			IS_DEVELOP = true;
		}else {
			IS_DEVELOP = false;
		}
	}
	
	/**
	 * 记录日志开关
	 * @param isLog
	 */
	public static void setLogable(boolean isLog){
		Logable = isLog;
	}
	
	public static String getCpaTalkHost(){
		// When neither flag is set, this beta default is discarded, because IS_DEVELOP is then
		// false and the production host is returned.
		String url = CPA_HOST_BETA;
		if (IS_TEST) {
			url = CPATALK_HOST_TEST;
		}else if (IS_BETA) {
			url = CPA_HOST_BETA;
		}
		
		// Test wins over beta. For example, IS_TEST true gives the CpaTalk test host, and IS_BETA
		// alone gives the beta host.
		if (IS_DEVELOP) {
			return url;
		}else {
			return CPA_HOST_PRODUCT;
		}
	}
	
	public static String getCpaHost(){
		String url = CPA_HOST_BETA;
		if (IS_TEST) {
			// Same choice as getCpaTalkHost, except that the test flag selects the plain test
			// host.
			url = CPA_HOST_TEST;
		}else if (IS_BETA) {
			url = CPA_HOST_BETA;
		}
		
		if (IS_DEVELOP) {
			return url;
		}else {
			return CPA_HOST_PRODUCT;
		}
	}
}
