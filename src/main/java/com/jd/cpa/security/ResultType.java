/*
 * Mutable holder handed to the failure callbacks. errorCode stays 0 and errorMessage null until
 * the setters run, and toString shows both.
 */
package com.jd.cpa.security;

/**
 * cpa失败结果：错误码（1:cpatalk 2:cpa）与错误信息
 */
public class ResultType {
	private int errorCode;
	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "ResultType [errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
	}
}
