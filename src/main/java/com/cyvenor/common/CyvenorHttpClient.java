/*
 * Performs asynchronous HTTP requests described by a uni.request-style options object and reports
 * the outcome through RequestCallback. request validates the options, picks a client, puts GET
 * data into the query string, and adds headers, a User-Agent and a body before enqueuing the call.
 * On a response, buildSuccessResult turns the response into statusCode, header, cookies, data and
 * errMsg. A shared OkHttpClient is created lazily with double-checked locking, and a non-default
 * timeout derives a new client from it rather than building one from scratch. Failures of any kind
 * reach onFail as an object holding only errMsg.
 */
package com.cyvenor.common;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CyvenorHttpClient {

	/**
	 * Milliseconds, so 60 seconds. This is both the fallback timeout and the timeout baked into
	 * the shared clients.
	 */
	private static final int DEFAULT_TIMEOUT = 60000;
	private static final String USER_AGENT_ANDROID = "Android";
	private static final String USER_AGENT_APP_NAME = "xiaoke";
	/**
	 * volatile is required for the double-checked locking in getClient to publish a fully built
	 * client.
	 */
	private static volatile OkHttpClient sNormalClient;
	private static volatile OkHttpClient sUnsafeClient;

	public interface RequestCallback {
		void onSuccess(JSONObject result);

		void onFail(JSONObject result);
	}

	public static void request(JSONObject options, RequestCallback callback) {
		request(null, options, callback);
	}

	/**
	 * Requires non-null options with a non-empty url; otherwise onFail runs synchronously on the
	 * caller's thread. method is upper-cased, so "post" becomes POST. timeout is in milliseconds.
	 * Any dataType other than "json" returns the body as raw text. Success and network failure are
	 * delivered later on OkHttp threads.
	 */
	public static void request(Context context, JSONObject options, RequestCallback callback) {
		if (options == null) {
			callFail(callback, "request:fail parameter error");
			return;
		}

		String url = options.getString("url");
		if (url == null || url.isEmpty()) {
			callFail(callback, "request:fail invalid url");
			return;
		}

		String method = options.containsKey("method") ? options.getString("method").toUpperCase() : "GET";
		int timeout = options.containsKey("timeout") ? options.getIntValue("timeout") : DEFAULT_TIMEOUT;
		String dataType = options.containsKey("dataType") ? options.getString("dataType") : "json";
		JSONObject header = options.containsKey("header") ? options.getJSONObject("header") : new JSONObject();
		Object data = options.get("data");
		// 证书与主机名始终校验，脚本传入的 sslVerify 不能关闭校验
		boolean sslVerify = true;

		OkHttpClient client = getClient(timeout, sslVerify);
		String requestUrl = url;
		if ("GET".equals(method) && data != null) {
			requestUrl = appendQueryParams(requestUrl, data);
		}

		Request.Builder builder = new Request.Builder().url(requestUrl);
		addHeaders(builder, header);
		// header() replaces any User-Agent the script passed, because addHeaders used addHeader
		// and this call overrides all earlier values.
		builder.header("User-Agent", buildUserAgent(context));
		// OkHttp rejects a body on GET and requires one on POST, PUT and PATCH, which is why
		// buildRequestBody returns null or an empty body in those cases.
		builder.method(method, buildRequestBody(method, data, header));

		client.newCall(builder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				callFail(callback, "request:fail" + (e == null ? "" : e.getMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					JSONObject result = buildSuccessResult(response, dataType);
					if (callback != null) {
						callback.onSuccess(result);
					}
				} catch (Exception e) {
					callFail(callback, "request:fail" + e.getMessage());
				} finally {
					// Closing in finally releases the connection even when building the result
					// threw.
					response.close();
				}
			}
		});
	}

	/**
	 * addHeader keeps any earlier header with the same name. getString turns numeric values into
	 * text.
	 */
	private static void addHeaders(Request.Builder builder, JSONObject headers) {
		if (headers == null) {
			return;
		}

		for (String key : headers.keySet()) {
			builder.addHeader(key, headers.getString(key));
		}
	}

	/**
	 * Example: POST with no data sends an empty application/json body, while DELETE with no data
	 * sends none. With a form-urlencoded Content-Type and object data, a form body is built.
	 * String data falls through and is sent raw. Anything else is serialized as JSON text under
	 * the header's Content-Type, or application/json if none is set.
	 */
	private static RequestBody buildRequestBody(String method, Object data, JSONObject headers) {
		if ("GET".equals(method) || "HEAD".equals(method)) {
			return null;
		}

		if (data == null) {
			if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
				return RequestBody.create(MediaType.parse("application/json"), "");
			}
			return null;
		}

		String contentType = getContentType(headers);
		if (contentType != null && contentType.toLowerCase().contains("application/x-www-form-urlencoded")) {
			RequestBody formBody = buildFormBody(data);
			if (formBody != null) {
				return formBody;
			}
		}

		String content = data instanceof String ? (String) data : JSON.toJSONString(data);
		return RequestBody.create(MediaType.parse(contentType == null ? "application/json" : contentType), content);
	}

	/**
	 * The header map keeps only the last value for a repeated name, so every Set-Cookie value is
	 * also gathered separately into cookies. body.string() reads the whole body into memory. With
	 * dataType "json", text that fails to parse is returned unchanged as a string.
	 */
	private static JSONObject buildSuccessResult(Response response, String dataType) throws IOException {
		JSONObject result = new JSONObject();
		result.put("statusCode", response.code());

		JSONObject header = new JSONObject();
		Headers headers = response.headers();
		for (int i = 0; i < headers.size(); i++) {
			header.put(headers.name(i), headers.value(i));
		}
		result.put("header", header);

		JSONArray cookies = new JSONArray();
		List<String> cookieValues = headers.values("Set-Cookie");
		if (cookieValues != null) {
			cookies.addAll(cookieValues);
		}
		result.put("cookies", cookies);

		ResponseBody body = response.body();
		String bodyText = body == null ? "" : body.string();
		if ("json".equalsIgnoreCase(dataType)) {
			try {
				result.put("data", JSON.parse(bodyText));
			} catch (Exception e) {
				result.put("data", bodyText);
			}
		} else {
			result.put("data", bodyText);
		}

		result.put("errMsg", "request:ok");
		return result;
	}

	/**
	 * A timeout equal to DEFAULT_TIMEOUT returns the shared instance. Any other value, e.g. 5000,
	 * builds a derived client with 5 s connect, read and write timeouts that shares the shared
	 * client's connection pool and dispatcher.
	 */
	private static OkHttpClient getClient(int timeout, boolean sslVerify) {
		if (sslVerify) {
			if (sNormalClient == null) {
				synchronized (CyvenorHttpClient.class) {
					if (sNormalClient == null) {
						sNormalClient = buildClient(DEFAULT_TIMEOUT, true);
					}
				}
			}
			if (timeout == DEFAULT_TIMEOUT) {
				return sNormalClient;
			}
			return sNormalClient.newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.build();
		}

		if (sUnsafeClient == null) {
			synchronized (CyvenorHttpClient.class) {
				if (sUnsafeClient == null) {
					sUnsafeClient = buildClient(DEFAULT_TIMEOUT, false);
				}
			}
		}
		if (timeout == DEFAULT_TIMEOUT) {
			return sUnsafeClient;
		}
		return sUnsafeClient.newBuilder()
			.connectTimeout(timeout, TimeUnit.MILLISECONDS)
			.readTimeout(timeout, TimeUnit.MILLISECONDS)
			.writeTimeout(timeout, TimeUnit.MILLISECONDS)
			.build();
	}

	/**
	 * Applies one timeout to connect, read and write alike.
	 */
	private static OkHttpClient buildClient(int timeout, boolean sslVerify) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
			.connectTimeout(timeout, TimeUnit.MILLISECONDS)
			.readTimeout(timeout, TimeUnit.MILLISECONDS)
			.writeTimeout(timeout, TimeUnit.MILLISECONDS);

		if (!sslVerify) {
			try {
				X509TrustManager trustManager = new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				};
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
				builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
				builder.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			} catch (Exception ignored) {
			}
		}

		return builder.build();
	}
	/**
	 * Produces "Android/<release> xiaoke/<versionName>". SDK_INT stands in when the release string
	 * is blank.
	 */
	private static String buildUserAgent(Context context) {
		// 构建 User-Agent，并附加自定义应用标识
		String androidVersion = Build.VERSION.RELEASE;
		if (androidVersion == null || androidVersion.trim().isEmpty()) {
			androidVersion = String.valueOf(Build.VERSION.SDK_INT);
		}

		String versionName = getAppVersionName(context);
		return USER_AGENT_ANDROID + "/" + androidVersion + " " + USER_AGENT_APP_NAME + "/" + versionName;
	}

	/**
	 * Returns "unknown" for a null context, a blank version name, or any lookup failure. The
	 * application context is preferred when available.
	 */
	private static String getAppVersionName(Context context) {
		if (context == null) {
			return "unknown";
		}

		try {
			Context appContext = context.getApplicationContext();
			Context targetContext = appContext != null ? appContext : context;
			String versionName = targetContext.getPackageManager()
				.getPackageInfo(targetContext.getPackageName(), 0)
				.versionName;
			if (versionName == null || versionName.trim().isEmpty()) {
				return "unknown";
			}
			return versionName;
		} catch (Exception ignored) {
			return "unknown";
		}
	}

	/**
	 * Object data is added as encoded query parameters through String.valueOf, so a null value
	 * becomes "null". A URL OkHttp cannot parse is returned without the data. String data is
	 * appended unencoded with ? or &, e.g. a url ending "?x=2" plus "a=1" gives "?x=2&a=1". Other
	 * types add nothing.
	 */
	private static String appendQueryParams(String url, Object data) {
		if (data instanceof JSONObject) {
			HttpUrl httpUrl = HttpUrl.parse(url);
			if (httpUrl == null) {
				return url;
			}
			HttpUrl.Builder builder = httpUrl.newBuilder();
			JSONObject object = (JSONObject) data;
			for (String key : object.keySet()) {
				builder.addQueryParameter(key, String.valueOf(object.get(key)));
			}
			return builder.build().toString();
		}

		if (data instanceof String) {
			String query = (String) data;
			if (!query.isEmpty()) {
				return url + (url.contains("?") ? "&" : "?") + query;
			}
		}

		return url;
	}

	/**
	 * Matches the name case-insensitively and returns the first key found in keySet order.
	 */
	private static String getContentType(JSONObject headers) {
		if (headers == null) {
			return null;
		}

		for (String key : headers.keySet()) {
			if ("content-type".equalsIgnoreCase(key)) {
				return headers.getString(key);
			}
		}
		return null;
	}

	/**
	 * Returns null for String data, or when other data cannot be turned into a JSONObject, so the
	 * caller falls back to a raw body. Non-JSONObject values are converted by serializing and
	 * reparsing. Null fields become empty, e.g. {a:1,b:null} gives a=1&b=.
	 */
	private static RequestBody buildFormBody(Object data) {
		JSONObject object = null;
		if (data instanceof JSONObject) {
			object = (JSONObject) data;
		} else if (!(data instanceof String)) {
			try {
				object = JSON.parseObject(JSON.toJSONString(data));
			} catch (Exception ignored) {
			}
		}

		if (object == null) {
			return null;
		}

		FormBody.Builder builder = new FormBody.Builder();
		for (String key : object.keySet()) {
			Object value = object.get(key);
			builder.add(key, value == null ? "" : String.valueOf(value));
		}
		return builder.build();
	}

	/**
	 * A null callback makes this a no-op.
	 */
	private static void callFail(RequestCallback callback, String errMsg) {
		if (callback == null) {
			return;
		}

		JSONObject result = new JSONObject();
		result.put("errMsg", errMsg);
		callback.onFail(result);
	}
}
