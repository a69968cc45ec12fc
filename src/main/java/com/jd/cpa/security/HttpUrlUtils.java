/*
 * Builds a request URL. It first asks CpaHelper for signature values over the function id, body,
 * client, version and device UUID. It then appends the fixed client parameters, device details and
 * those values as query parameters. The body itself only goes into the signature, never into the
 * URL. Values are appended without URL encoding.
 */
package com.jd.cpa.security;

import android.content.Context;
import android.os.Build;

import java.util.Map;

public class HttpUrlUtils {
	/**
	 * 创建请求链接
	 * 
	 * @param cpaHost
	 * @param functionId
	 * @param body
	 * @return
	 */
	public static String makeUrl(Context context, String cpaHost, String functionId, String body) {
		// The UUID comes from CpaExecutor.mContext, not from the context parameter. If a key is
		// missing from the map, the string "null" is appended in its place.
		Map<String, String> resultMap = CpaHelper.getSignMapV1(context, functionId, body, CpaConfig.SDK_CLIENT, CpaConfig.SDK_VERSION, CpaDeviceUtil.getDeviceUUID(CpaHelper.CpaExecutor.mContext));
		String sv = resultMap.get("sv");
		String st = resultMap.get("st");
		String sign = resultMap.get("sign");

		StringBuilder sb = new StringBuilder();
		sb.append(cpaHost);
		sb.append("?");
		sb.append("functionId=").append(functionId);
		sb.append("&uuid=").append(CpaDeviceUtil.getDeviceUUID(CpaHelper.CpaExecutor.mContext));
		sb.append("&clientVersion=").append(CpaConfig.SDK_VERSION);
		sb.append("&build=").append(30000);
		sb.append("&client=").append(CpaConfig.SDK_CLIENT);
		// The value is cut to 12 characters before its spaces are removed, so it can end up
		// shorter. For example, "Galaxy S10 Plus" becomes "Galaxy S10 P" and then "GalaxyS10P".
		sb.append("&d_brand=").append(truncate(Build.MANUFACTURER, 12).replaceAll(" ", ""));
		sb.append("&d_model=").append(truncate(Build.MODEL, 12).replaceAll(" ", ""));
		sb.append("&osVersion=").append(Build.VERSION.RELEASE);
		sb.append("&screen=").append(CpaDeviceUtil.getScreenSize()); //设备尺寸
		sb.append("&partner=").append(CpaHelper.CpaExecutor.partner);
		sb.append("&networkType=").append(CpaDeviceUtil.getNetworkTypeName());
		sb.append("&sv=").append(sv);
		sb.append("&st=").append(st);
		sb.append("&sign=").append(sign);
		return sb.toString();
	}

	/**
	 * Returns data unchanged when it is null or at most maxLength long. Otherwise it returns the
	 * first maxLength characters.
	 */
	private static String truncate(String data, int maxLength) {
		try {
			if (data != null) {
				if (data.length() > maxLength) {
					return data.substring(0, maxLength);
				} else {
					return data;
				}
			}
		} catch (Exception e) {
			if (CpaConfig.Logable) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
