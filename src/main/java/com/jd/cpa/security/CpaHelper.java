/*
 * Reports a one-time install activation for the app. A public entry point starts a worker thread
 * that first asks a server for a ticket, then sends an encrypted, Base64-wrapped JSON of device
 * details plus that ticket, and on success stores a flag in SharedPreferences so later calls stop
 * early. The call chain is registerCpa, startCpaTalk, the GET or POST ticket request,
 * handleCpaTalkResponse, startCpa with createPostBody, the GET or POST report request, and
 * handleCpaResponse. CpaExecutor keeps the caller's parameters, the ticket, the context and a busy
 * flag in static fields shared by all of these steps, and failures go through callbackOnFailResult
 * with code 1 for the ticket stage or 2 for the report stage. A separate pair of methods builds
 * sign, st and sv request-signing values.
 */
package com.jd.cpa.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CPA帮助类
 */
public class CpaHelper {
    /* 获取设备UUID */
    public static String JDUID(Context context){
    	// Delegates to CpaDeviceUtil; the same UUID value is later sent as both uuid and macId in
    	// the report.
    	return CpaDeviceUtil.getDeviceUUID(context);
    }
	
	/**
	 * cpa上报方法
	 * @param context：当前应用的context
	 * @param callback：结果回调
	 * @param deviceId：唯一标识,如无法传入空字符串即可
	 * @param partner：渠道ID
	 * @param unionId：联合ID
	 * @param subunionId：子联合ID，如无法确定可传入空字符串
	 * @param area：所属区域如无法确定可传入空字符串
	 * @return true:启动成功，不代表最终结果，最终结果以callback回调为准
	 */
	public static boolean registerCpa(Context context, OnDevRepCallback callback,
		String deviceId,String partner,String unionId,String subunionId,String area) {
		// Returns at once. True means a worker thread was started or one is already running. False
		// means a null context, an earlier recorded success, or a thread that could not be
		// started.
		return CpaExecutor.getInstance().
				registerCpa(context,callback, deviceId, partner, unionId,subunionId, area);
	}

	/**
	 * Overload without an area; it passes the literal "unknown", which is non-empty and so
	 * replaces the stored area that ends up in activeCity.
	 */
	public static boolean registerCpa(Context context,
			OnDevRepCallback callback, String deviceId, String partner, String unionId,
			String subunionId) {
		return CpaExecutor.getInstance().
				registerCpa(context,callback, deviceId, partner, unionId, subunionId,"unknown");
	}
	
	/**
	 *CPA上报主类
	 */
	public static class CpaExecutor{
		//tag
		private static final String TAG = "CpaHelper";
		//是否正在启动cpa
		private static boolean isCpaStarting = false;
		//CpaExecutor
		private static CpaExecutor instance;
		//context
		public static Context mContext;
		//渠道ID
		protected static String partner = "";
		//cpatalk返回的ticket
		private static String ticket;
		//联合ID
		private static String unionId = "";
		//唯一标识
		private static String deviceId = "";
		//子联合ID
		private static String subunionId = "";
		//所属区域
		private static String area = "";

		/**
		 * 获取CpaExecutor单例
		 * @return CpaExecutor
		 */
		protected static synchronized CpaExecutor getInstance() {
			// Created lazily under the class lock that synchronized takes; the executor holds no
			// instance state, since every shared value is static.
			if (instance == null) {
				instance = new CpaExecutor();
			}
			return instance;
		}
		
		/**
		 * 注册cpa
		 * @param context：当前应用的context
		 * @param callback：结果回调
		 * @param deviceId：唯一标识,如无法传入空字符串即可
		 * @param partner：渠道ID
		 * @param unionId：联合ID
		 * @param subunionId：子联合ID，如无法确定可传入空字符串
		 * @param area：所属区域如无法确定可传入空字符串
		 * @return true:启动成功，不代表最终结果，最终结果以callback回调为准
		 */
		protected boolean registerCpa(Context context,
				final OnDevRepCallback callback, String deviceId, String partner, String unionId,
				String subunionId, String area) {
			if(CpaConfig.Logable) Log.e(TAG, " cpa registerCpa  start ");
			if (context == null) {
				return false;
			}
			// While a run is in flight a second call returns true but its callback and parameters
			// are not used, so that second callback never receives a result.
			if (isCpaStarting) {
				return true;
			}
			// Stored statically because handleCpaResponse and createDeviceJsonInfo read mContext
			// rather than a context passed down the chain.
			mContext = context;
			boolean alreadyCPA = false;
			final SharedPreferences share = mContext.getSharedPreferences(CpaConfig.CPA_PREFERENCES, Context.MODE_PRIVATE);
			try {
				// A failed read counts as not yet reported, so the run goes ahead.
				alreadyCPA = share.getBoolean(CpaConfig.SHARED_PREFERENCES_ALREADY_CPA, false);
			} catch (Exception e) {
				alreadyCPA = false;
			}
			if (alreadyCPA) {
				if(CpaConfig.Logable){
					Log.e(TAG, "alreadyCPA=true");
				}
				// Returns false once a report has succeeded, so by return value alone a caller
				// cannot tell this case from a null context.
				return false;
			}
			// Set before the thread starts so a call arriving meanwhile returns at the check
			// above; only callbackOnFailResult and a successful report clear it.
			isCpaStarting = true;
			// Empty arguments leave the previous static value in place (initially ""), so a later
			// call with empty strings reuses values from an earlier call.
			if (!TextUtils.isEmpty(partner)) {
				CpaExecutor.partner=partner;
			}
			if (!TextUtils.isEmpty(unionId)) {
				CpaExecutor.unionId=unionId;
			}
			if (!TextUtils.isEmpty(subunionId)) {
				CpaExecutor.subunionId=subunionId;
			}
			if (!TextUtils.isEmpty(deviceId)) {
				CpaExecutor.deviceId=deviceId;
			}
			if (!TextUtils.isEmpty(area)) {
				CpaExecutor.area=area;
			}
			try {
				// Library loading and both network stages run on this worker thread, so the
				// callback is also invoked on it, not on the caller's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						//尝试初始化so库
						if(CpaConfig.Logable) Log.e(TAG, " cpa LoadLibrary  start ");
						// First load attempt; createPostBody checks EncryptUtil.load and tries
						// once more before giving up.
						EncryptUtil.tryLoadLibrary();
						if(CpaConfig.Logable) Log.e(TAG, " cpa startCpaTalk  start1 ");
						startCpaTalk(callback,context);
					}
				}).start();
				return true;
			} catch (Exception e) {
				// Clears the flag when the thread could not be created, so a later call can try
				// again.
				isCpaStarting=false;
				return false;
			}
		}
		
		/**
		 * 运行cpatalk执行cpa流程
		 * @param callback：结果回调
		 */
      static void startCpaTalk(OnDevRepCallback callback,Context context) {
    	  if(CpaConfig.Logable) Log.e(TAG, " cpa startCpaTalk  start2 ");
    	    // CpaConfig.HTTP_METHOD_TYPE picks the transport; any value other than GET, including
    	    // the default branch, uses POST.
    	    switch(CpaConfig.HTTP_METHOD_TYPE){
    		case POST:
    			executePostCpaTalk(callback,context);
    			break;
    		case GET:
    			executeGetCpaTalk(callback,context);
    			break;
    		default:
    			executePostCpaTalk(callback,context);
    			break;
    		} 
      }

      /**
       * post请求cptalk
       * @param callback
       */
	private static void executePostCpaTalk(OnDevRepCallback callback,Context context) {
		if(CpaConfig.Logable) Log.e(TAG, " cpa executePostCpaTalk  start ");
		// A new client is built per request, with both the connect and read timeouts set to
		// CpaConfig.HTTP_TIMEOUT.
		HttpClient postClient = new DefaultHttpClient();
		postClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CpaConfig.HTTP_TIMEOUT);
		postClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				CpaConfig.HTTP_TIMEOUT);
         try {
        	
        	// makeUrl gets an empty body here; the ticket request carries no device data.
        	HttpPost post =new HttpPost(HttpUrlUtils.makeUrl(context,CpaConfig.getCpaTalkHost(),"newCpaTalk", ""));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject body = new JSONObject();
			// Sends an empty JSON object, the text {}, as the form field named body.
			params.add(new BasicNameValuePair("body",body.toString()));
			UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(params,"UTF-8");
			requestEntity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(requestEntity);
			HttpResponse response = postClient.execute(post);
			// Any response, including non-200 ones, goes to handleCpaTalkResponse, which catches
			// and reports its own failures; the catches below cover request building and
			// transport.
			handleCpaTalkResponse(response,callback,context);
        //cpatalk请求返回错误 
		} catch (UnsupportedEncodingException e1) {
			// Every ticket-stage failure uses code 1. UnsupportedEncodingException and
			// ClientProtocolException are subclasses of IOException, so they must be caught before
			// it.
			callbackOnFailResult(1,"cpatalk UnsupportedEncodingException",callback);
			if(CpaConfig.Logable) e1.printStackTrace();
		} catch (ClientProtocolException e) {
			callbackOnFailResult(1,"cpatalk ClientProtocolException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch (IllegalArgumentException e) {
			callbackOnFailResult(1,"cpatalk IllegalArgumentException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch (IOException e) {
			callbackOnFailResult(1,"cpatalk IOException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch(Exception e){
			callbackOnFailResult(1,"cpatalk Exception",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		}
	}

	/**
	 * get方法请求cpatalk
	 * @param callback：结果回调
	 */
	private static void executeGetCpaTalk(OnDevRepCallback callback, Context context) {
		// Same timeouts and code-1 failure handling as the POST variant, with messages starting
		// "cpa response".
		HttpClient getClient = new DefaultHttpClient();
		getClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CpaConfig.HTTP_TIMEOUT);
		getClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				CpaConfig.HTTP_TIMEOUT);
		//构造url
		String url = HttpUrlUtils.makeUrl(context,CpaConfig.getCpaTalkHost(),"newCpaTalk","");
		try{
			JSONObject body = new JSONObject();
			// The empty body "{}" is appended to the query string URL-encoded.
			HttpGet get = new HttpGet(url+"&body="+Uri.encode(body.toString()));
			HttpResponse response = getClient.execute(get);
			handleCpaTalkResponse(response,callback,context);
		}
		//cpatalk请求返回错误 
		catch (ClientProtocolException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(1,"cpa response ClientProtocolException",callback);
		} catch (IOException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(1,"cpa response IOException",callback);
		} catch (IllegalArgumentException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(1,"cpa response IllegalArgumentException",callback);
		} catch (Exception e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(1,"cpa response Exception",callback);
		} 
	}

	/**
	 * Requires HTTP 200 and an entity whose text is a JSON object holding a non-empty ticket; each
	 * missing piece ends in a code-1 failure. On success the ticket is kept in the static field
	 * and onSuccess("cpatalk") fires as an intermediate signal. The report stage then runs on this
	 * same thread, so a fully successful run calls onSuccess twice.
	 */
	private static void handleCpaTalkResponse(HttpResponse response, OnDevRepCallback callback, Context context) {
		if(CpaConfig.Logable) Log.e(TAG, " cpa handleCpaTalkResponse  start ");
		try {
			if (null != response
					&& response.getStatusLine().getStatusCode() == 200) {
				// 请求和响应都成功了
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					String s = EntityUtils.toString(entity);
					JSONObject cpatalkResp = null;
					try {
						cpatalkResp  = new JSONObject(s);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						callbackOnFailResult(1, "cpatalk handleCpaTalkResponse JSONException",callback);
						return;
					}catch(Exception e1){
						e1.printStackTrace();
						callbackOnFailResult(1, "cpatalk handleCpaTalkResponse JSONException",callback);
						return;
					}
					if(cpatalkResp!=null){
						try {
							// getString throws JSONException when the ticket key is absent, which
							// is reported here and stops the run.
							ticket = cpatalkResp.getString("ticket");
						} catch (JSONException e) {
							callbackOnFailResult(1, "cpatalk handleCpaTalkResponse get ticket JSONException",callback);
							return;
						}
						// An empty ticket is also a failure, so startCpa is only reached with a
						// non-empty one.
						if(TextUtils.isEmpty(ticket)){
							callbackOnFailResult(1, "cpatalk ticket is null",callback);
						}else{
							if(CpaConfig.Logable){
								Log.d(TAG, "ticket=="+ticket);
						}
						//cpatalk 执行成功，回调success
						if (callback != null) {
							// Fires before the report is built or sent, so it does not mean the
							// activation has been recorded.
							callback.onSuccess("cpatalk");
						}
						if(CpaConfig.Logable) Log.e(TAG, " cpa handleCpaTalkResponse  chenggong ");
						//开启cpa处理流程
						startCpa(ticket,callback,context);
						}
					}else{
						callbackOnFailResult(1, "cpatalk handleCpaTalkResponse cpatalkResp is null",callback);
					}
				} else {
					callbackOnFailResult(1, "cpatalk handleCpaTalkResponse entity is null",callback);
				}
			} else {
				callbackOnFailResult(1, "cpaTalk http requrest is fail",callback);
			}
		}catch (IOException e) {
			callbackOnFailResult(1, "cpatalk handle CpaTalkResponse IOException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch (ParseException e) {
			callbackOnFailResult(1, "cpatalk post response ParseException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch(Exception e){
			callbackOnFailResult(1, "cpatalk post response Exception",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		}
	}

	/**
	 * 正式请求cpa
	 * @param ticket：从cpatalk回来的
	 * @param callback：结果回调
	 * @param context：activity
	 */
	private static void startCpa(String ticket, OnDevRepCallback callback,Context context) {
		if(CpaConfig.Logable) Log.e(TAG, " cpa startCpa  start ");
		// info is the JSON text {"head":..., "info":...} built by createPostBody. Its failures are
		// reported inside that method, which then returns "", and nothing is sent.
		String info = createPostBody(callback,context);
		if (TextUtils.isEmpty(info)) {
			return;
		}
		// Same transport choice as the ticket stage, read again from CpaConfig.
		switch(CpaConfig.HTTP_METHOD_TYPE){
		case POST:
			executePostCpa(callback,info,context);
			break;
		case GET:
			executeGetCpa(callback,info,context);
			break;
		default:
			executePostCpa(callback,info,context);
			break;
		}

	}

	/**
	 * get方法请求cpa
	 * @param callback：结果回调
	 * @param info：通过createPostBody方法组装好的信息
	 * @param context：activity
	 */
	private static void executeGetCpa(OnDevRepCallback callback ,String info ,Context context) {
		HttpClient getClient = new DefaultHttpClient();
		getClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CpaConfig.HTTP_TIMEOUT);
		getClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				CpaConfig.HTTP_TIMEOUT);
		// The same info string goes to makeUrl and is then also appended, URL-encoded, as the
		// "body" query parameter.
		String url = HttpUrlUtils.makeUrl(context,CpaConfig.getCpaHost(),"newCpa",info);
		url = url + "&body="+Uri.encode(info);
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = getClient.execute(get);
			// handleCpaResponse catches its own exceptions, so the code-2 catches here cover
			// request building and network errors.
			handleCpaResponse(response,callback);
		} catch (IllegalArgumentException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa get  IllegalArgumentException",callback);
		} catch (ClientProtocolException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa get ClientProtocolException",callback);
		} catch (IOException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa get  IOException",callback);
		}catch(Exception e){
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa get  Exception",callback);
		}
	}

	/**
	 * post方法请求cpa
	 * @param callback：结果回调
	 * @param info：通过createPostBody方法组装好的信息
	 * @param context：activity
	 */
	private static void executePostCpa(OnDevRepCallback callback,String info, Context context) {
		if(CpaConfig.Logable) Log.e(TAG, " cpa executePostCpa  start ");
		HttpClient postClient = new DefaultHttpClient();
		postClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CpaConfig.HTTP_TIMEOUT);
		postClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				CpaConfig.HTTP_TIMEOUT);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			// The whole JSON report goes as the single form field body, UTF-8 encoded; the
			// entity's own form content type is used.
			params.add(new BasicNameValuePair("body",info));
			// info is also passed to makeUrl, as in the GET path.
			HttpPost post =new HttpPost(HttpUrlUtils.makeUrl(context,CpaConfig.getCpaHost(),"newCpa",info));
			UrlEncodedFormEntity tempEntity = new UrlEncodedFormEntity(params,
					"UTF-8");
			post.setEntity(tempEntity);
			HttpResponse response = postClient.execute(post);
			handleCpaResponse(response,callback);
		} catch (UnsupportedEncodingException e2) {
			if(CpaConfig.Logable) e2.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa post UnsupportedEncodingException",callback);
		} catch (ClientProtocolException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa post  ClientProtocolException",callback);
		} catch (IOException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa post  IOException",callback);
		} catch (IllegalArgumentException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa post  IllegalArgumentException",callback);
		}catch (Exception e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa startCpa post  IllegalArgumentException",callback);
		} 
	}

	/**
	 * cpa的结果信息处理
	 * @param response：请求返回
	 * @param callback：结果回调
	 */
	private static void handleCpaResponse(HttpResponse response, OnDevRepCallback callback) {
		// Success requires HTTP 200, an entity, JSON text and a code field whose value is "0";
		// anything else reports a code-2 failure. Malformed JSON or a missing code field lands in
		// the JSONException catch.
		try {
			if (null != response
					&& response.getStatusLine().getStatusCode() == 200) {
				// 请求和响应都成功了
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					String s = EntityUtils.toString(entity);
					JSONObject cpaResp = new JSONObject(s);
					if (cpaResp != null) {
						String jsonCode = cpaResp.getString("code");
						if ("0".equals(jsonCode)) {
							//成功
							if (callback != null) {
								callback.onSuccess("cpa");
							}
							// Clears the busy flag on success. Together with the stored flag
							// written below, this makes later registerCpa calls return false at
							// the alreadyCPA check.
							isCpaStarting = false;
							if(CpaConfig.Logable) Log.i(TAG, "cpa success");
							if(CpaConfig.Logable) Log.e(TAG, " cpa handleCpaResponse  success ");
							// Uses the static mContext saved by registerCpa, because this method
							// has no context parameter; commit writes synchronously and its
							// boolean result is ignored.
							final SharedPreferences share = mContext
									.getSharedPreferences(
											CpaConfig.CPA_PREFERENCES, Context.MODE_PRIVATE);
							//如果成功则存储标志位，只打一次cpa
							share.edit().putBoolean(CpaConfig.SHARED_PREFERENCES_ALREADY_CPA, true).commit();
						}else{
							callbackOnFailResult(2, "cpa jsonCode is not 0",callback);
						}
					}
				} else {
					callbackOnFailResult(2, "cpa entity is null",callback);
				}
			} else{
				callbackOnFailResult(2, "cpa http requrest is fail",callback);
			}
		} catch (ParseException e) {
			callbackOnFailResult(2, "cpa post response ParseException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch (IOException e) {
			callbackOnFailResult(2, "cpa post response IOException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		} catch (JSONException e) {
			callbackOnFailResult(2, "cpa handleCpaResponse response transfer json fail",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		}catch (Exception e) {
			callbackOnFailResult(2, "cpa handleCpaResponse occur other exception",callback);
			if(CpaConfig.Logable) e.printStackTrace();
		}
	}

	/**
	 * 组装请求参数
	 * @param callback：结果回调
	 * @param context：activity
	 * @return 返回组装好的参数
	 */
	private static String createPostBody(OnDevRepCallback callback,Context context) {
		// 检查so库是否加载成功，如果没有则再尝试加载一次
		if (!EncryptUtil.load) {
			if(CpaConfig.Logable) Log.i(TAG, "try load last time");
			EncryptUtil.tryLoadLibrary();
		}
		// Second check after one retry; if the library is still not loaded, the report is
		// abandoned with code 2 and no request is made.
		if (!EncryptUtil.load) {
			callbackOnFailResult(2, "cpa load library UnsatisfiedLinkError",callback);
			return "";
		}

		// Each step below returns "" after its own failure callback, and startCpa treats "" as
		// stop, so a failed build produces exactly one callback and no request.
		String info = "";
		try {
			info = createDeviceJsonInfo(context);
		} catch (JSONException e3) {
			callbackOnFailResult(2, "cpa createDeviceJsonInfo JSONException",callback);
			if(CpaConfig.Logable) e3.printStackTrace();
			return "";
		}catch (Exception e3) {
			callbackOnFailResult(2, "cpa createDeviceJsonInfo Exception",callback);
			if(CpaConfig.Logable) e3.printStackTrace();
			return "";
		}
		// encrypt receives the byte length of this UTF-8 array, not the string length, which
		// differs for non-ASCII text.
		byte[] infoByte = info.getBytes(Charset.forName("UTF-8"));
		//获取一个随机加密方式
		int cryptId = new Random(System.currentTimeMillis()).nextInt(5);
		//获取一个随机乱序方式
		int partition = new Random().nextInt(10);
		// cryptId above falls in 0 to 4 and partition in 0 to 9; both go into the head as decimal
		// strings, for example cryptId 3 and partition 7 become "3" and "7".
		byte[] encryptInfo = null;
		String encodeInfo = "";
		//cpa数据加密
		try {
			// Only the device info is scrambled with cryptId and partition. Both values travel in
			// the head so the receiver knows which were used.
			encryptInfo = EncryptUtil.encrypt(mContext, infoByte, infoByte.length,true,
					cryptId, partition);
		} catch (Exception e2) {
			callbackOnFailResult(2, "cpa info encrypt exception",callback);
			if(CpaConfig.Logable) e2.printStackTrace();
			return "";
		}
		//cpa数据加密后base64编码
		try {
			// Base64 of the encrypted bytes, so the result is text that fits in a JSON string.
			encodeInfo  = Base64Util.encode(encryptInfo);
		} catch (Exception e2) {
			callbackOnFailResult(2, "cpa info base64 exception",callback);
			if(CpaConfig.Logable) e2.printStackTrace();
			return "";
		}
		//请求头部分
		JSONObject head = new JSONObject();
		try {
			head.put("sdkVersion", CpaConfig.SDK_VERSION);
			// contentLength is the encrypted byte count, taken before Base64; for example, 300
			// encrypted bytes give "300".
			head.put("contentLength", String.valueOf(encryptInfo.length));
			head.put("cryptId",String.valueOf(cryptId));
			head.put("partion", String.valueOf(partition));
		} catch (JSONException e) {
			if(CpaConfig.Logable) e.printStackTrace();
			callbackOnFailResult(2, "cpa head JSONObject exception",callback);
			return "";
		}
		// The head is encoded with the platform default charset, unlike info, which names UTF-8
		// explicitly.
		byte[] headByte = head.toString().getBytes();
		byte[] encryptHead = null;
		String encodeHead = "";
		// encryptHead takes no cryptId or partition, so the head's encryption does not depend on
		// the random choices made for the info.
		try{
			//头部数据加密
			encryptHead = EncryptUtil.encryptHead(mContext, headByte,
					headByte.length,true);
		} catch (Exception e ){
			callbackOnFailResult(2, "cpa headinfo encryptHead exception",callback);
			if(CpaConfig.Logable) e.printStackTrace();
			return "";
		}
		try {
			encodeHead = Base64Util.encode(encryptHead);
		}catch (Exception e) {
			callbackOnFailResult(2, "cpa head base64 exception",callback);
			return "";
		}
		//body部分
		JSONObject body = new JSONObject();
		try {
			body.put("head", encodeHead);
			body.put("info", encodeInfo);
		} catch (JSONException e) {
			callbackOnFailResult(2, "cpa body JSONException",callback);
			if(CpaConfig.Logable) e.printStackTrace();
			return "";
		}
		return body.toString();
	
	}
	/**
	 * 设定失败结果并回调
	 * @param errorCode：请求标志，1:cpatalk 2:cpa
	 * @param errorMsg：错误信息
	 * @param callback：结果回调
	 */
	private static void callbackOnFailResult(int errorCode, String errorMsg,OnDevRepCallback callback) {
		// Clears the busy flag before calling back, so a registerCpa call made from inside onFail
		// can start a new run; with a null callback the only effect is the cleared flag.
		isCpaStarting = false;
		if (callback != null) {
			ResultType error = new ResultType();
			error.setErrorCode(errorCode);
			error.setErrorMessage(errorMsg);
			if(CpaConfig.Logable) Log.e(TAG, error.toString());
			callback.onFail(error);
		}
	}
	/**
	 * 封装cpa发送的信息
	 * 
	 * @return 设备信息的json字符串
	 * @throws Exception
	 * @throws JSONException
	 */
	@SuppressLint("NewApi")
	private static String createDeviceJsonInfo(Context context) throws JSONException, Exception {
		// Collects the static parameters, the ticket and many device readings into one flat JSON
		// object. Any exception that escapes a CpaDeviceUtil call aborts the whole report through
		// createPostBody's catch.
		JSONObject json = new JSONObject();
		// Reads from the static mContext rather than the context argument; in a normal run both
		// are the object passed to registerCpa.
		String uuid = CpaDeviceUtil.getDeviceUUID(mContext);
		json.put("deviceId", deviceId);
		json.put("client", "android");
		json.put("clientVersion", CpaDeviceUtil.getSoftwareVersionName());
		json.put("osVersion", android.os.Build.VERSION.RELEASE);
		json.put("build",CpaDeviceUtil.getSoftwareVersionCode() + "");
		json.put("screen", CpaDeviceUtil.getScreenSize());
		json.put("uuid", uuid);
		json.put("subunionId", subunionId);
		json.put("partner", partner);
		// ticket was set by handleCpaTalkResponse just before this stage and is non-empty here.
		json.put("ticket", ticket);
		json.put("unionId", unionId);
		json.put("androidId",
				Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID));
		json.put("openudid", "");
		json.put("adid", "");
		json.put("networkInfo", CpaDeviceUtil.getNetworkTypeName());
		json.put("frontCameraAvailable", CpaDeviceUtil.hasFrontFacingCamera());
		json.put("rearCameraAvailable", CpaDeviceUtil.hasBackFacingCamera());
		json.put("hasSDcard", CpaDeviceUtil.hasSDCard());
		json.put("isQEmuDriverExist", CpaDeviceUtil.checkQEmuDriverFile());
		json.put("isPipeExist", CpaDeviceUtil.checkPipes());
		json.put("tags", android.os.Build.TAGS);
		json.put("board", android.os.Build.BOARD);
		json.put("bootloader", android.os.Build.BOOTLOADER);
		json.put("device", android.os.Build.DEVICE);
		json.put("display", android.os.Build.DISPLAY);
		json.put("fingerprint", android.os.Build.FINGERPRINT);
		json.put("hardware", android.os.Build.HARDWARE);
		// Build.getRadioVersion exists from API 14; older systems fall back to the Build.RADIO
		// field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			json.put("radio", Build.getRadioVersion());
		} else {
			json.put("radio", android.os.Build.RADIO);
		}
		json.put("sdCid", CpaDeviceUtil.getSdCardId());
		json.put("freeDiskSpace",
				CpaDeviceUtil.getAvailableInternalMemorySize());
		json.put("totalDiskSpace",
				CpaDeviceUtil.getTotalInternalMemorySize());
		json.put("memSize", CpaDeviceUtil.getTotalMemInfo());
		json.put("wifiMac", CpaDeviceUtil.getMacAddress());
		json.put("btMac", CpaDeviceUtil.getBluetoothMac());
		json.put("imei", CpaDeviceUtil.getDeviceId(mContext));
		json.put("imsi", CpaDeviceUtil.getIMSI());
		json.put("cpuFrequency", CpaDeviceUtil.getCpuCurFreq());
		json.put("cpuId", CpaDeviceUtil.getCpuAddress());
		json.put("maxCpuFrequency", CpaDeviceUtil.getCpuMaxFreq());
		json.put("minCpuFrequency", CpaDeviceUtil.getCpuMinFreq());
		json.put("cpuType", CpaDeviceUtil.getCpuName());
		json.put("carrierName", CpaDeviceUtil.getNetworkOperatorName());
		json.put("phoneNumber", CpaDeviceUtil.getPhoneNumber());
		StringBuilder sb = new StringBuilder();
		List<Sensor> sensorList = CpaDeviceUtil.getSensorList();
		// Describes at most the first 10 sensors, each as name,resolution,vendor, joined with @;
		// for two sensors the value looks like "A,r1,v1@B,r2,v2".
		for (int i = 0; i < sensorList.size()&&i<10; i++) {
			Sensor ss = sensorList.get(i);
			String des = ss.getName() + "," + ss.getResolution() + ","
					+ ss.getVendor();
			sb.append(des).append("@");

		}
		// Drops the trailing @. With no sensors, the sensors key is left out entirely rather than
		// sent empty.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			json.put("sensors", sb.toString());
		}
		json.put("buildInfo", CpaDeviceUtil.getBuildInfo());
		// macId repeats the uuid value computed at the top, not a hardware address.
		json.put("macId", uuid);
		json.put("ipAddress", CpaDeviceUtil.getNetAddressInfo());
		json.put("model", android.os.Build.MODEL);
		json.put("mobileCountryCode", CpaDeviceUtil.getMCC());
		json.put("mobileNetworkCode", CpaDeviceUtil.getMNC());
		json.put("rearCameraFlashAvailable",
				CpaDeviceUtil.hasBackFacingCameraFlash());
		json.put("physicalCpu", CpaDeviceUtil.getCpuNumCores());
		json.put("isoCountryCode", CpaDeviceUtil.getNetworkISO());
		// Fixed values: these keys, like openudid and adid above, are always sent as "" or false,
		// whatever the device has.
		json.put("pageSize", "");
		json.put("busFrequency", "");
		json.put("maxBusFrequency", "");
		json.put("minBusFrequency", "");
		json.put("microphoneAvailable", false);
		json.put("allowsVOIP", false);
		json.put("retina", false);
		json.put("frontCameraFlashAvailable", false);
		json.put("gyroAvailable", false);
		json.put("accelerometerAvailable", false);
		json.put("magnetometerAvailable", false);
		json.put("deviceMotionAvailable", false);
		json.put("headingAvailable", false);
		json.put("makePhoneAvailable", false);
		json.put("touchidAvailable", false);
		json.put("appBundleIdentifier", mContext.getPackageName());
		json.put("platform", android.os.Build.MODEL);
		json.put("deviceName", android.os.Build.DEVICE);
		// activeCity is the stored area: the last non-empty area argument, "unknown" after the
		// six-argument overload, or "" if neither has set it.
		json.put("activeCity", area);
		return json.toString();
	}

}

	/**
	 * 生成签名参数（sign、st、sv）
	 * @param context
	 * @param functionId
	 * @param body
	 * @param client
	 * @param clientVersion
	 * @param uuid
	 * @return
	 */
	public static Map<String,String> getSignMapV1(Context context,String functionId,String body,String client,String clientVersion,String uuid) {
		// Returns three entries: sign, a hash of the encrypted request string; st, the current
		// time in milliseconds as text; and sv. sign is null when encryptSign fails, and HashMap
		// stores that null, so callers must handle it.
		Map<String,String> map = new HashMap<String,String>();
		Random random = new Random();
		int cryptId = random.nextInt(2); //[0,2)
		int partition = random.nextInt(2); //[0,2)
		// The same st string goes into the signed text and into the map, so the timestamp that is
		// sent matches the one that was signed.
		long time = System.currentTimeMillis();
		String st = Long.toString(time);
		String sign = encryptSign(context, functionId, body, client, clientVersion, uuid, cryptId, partition, st);
		// sv is "1", then partition, then cryptId, in that order. For example, partition 1 and cryptId
		// 0 give "110".
		String sv = new StringBuilder().append("1").append(partition).append(cryptId).toString();
		
		map.put("sign", sign);
		map.put("st", st);
		map.put("sv", sv);
		return map;
	}
	
	private static String encryptSign(Context context,String functionId,String body,String client,String clientVersion,String uuid,int cryptId,int partition,String st){
		
		// Joins raw values in a fixed order, functionId, body, uuid, client, clientVersion, st,
		// with & and no URL encoding; changing the order or any value changes the signature.
		StringBuilder build = new StringBuilder();
		build.append("functionId=").append(functionId).append("&")
				 .append("body=").append(body).append("&")
				 .append("uuid=").append(uuid).append("&")
				 .append("client=").append(client).append("&")
				 .append("clientVersion=").append(clientVersion).append("&")
				 .append("st=").append(st);
		try {
			byte[] data = build.toString().getBytes(Charset.forName("UTF-8"));
			byte[] encryptByte = EncryptUtil.encryptSign(context, data,
					data.length, true, cryptId,
					partition);
			// The result is MD5Util's hash of the Base64 text of the encrypted bytes.
			return MD5Util.MD5(Base64Util.encode(encryptByte));
		} catch (Exception e) {
			// Prints the stack trace whatever CpaConfig.Logable says, then falls through to return
			// null.
			e.printStackTrace();
		}
		return null;
	}
}
