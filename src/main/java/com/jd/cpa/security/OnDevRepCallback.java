/*
 * Reports an outcome: a data string on success, or a ResultType on error or failure.
 */
package com.jd.cpa.security;

public interface OnDevRepCallback {

	public void onSuccess(String data);

	public void onError(ResultType result);

	public void onFail(ResultType result);
}
