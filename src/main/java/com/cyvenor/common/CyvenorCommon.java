/*
 * Exposes native helpers to uni-app scripts: clearing WebView cache with or without a reload,
 * running a script in every WebView, toggling screen capture, and forwarding HTTP requests to
 * CyvenorHttpClient. Two recursive helpers walk the view tree under android.R.id.content, visiting
 * each group's children from the last index to the first. Most methods cast the SDK instance's
 * context to Activity, so they need an activity context. Each method except request answers its
 * callback with a JSON object carrying a "result" key; request passes CyvenorHttpClient's result
 * objects through unchanged.
 */
package com.cyvenor.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class CyvenorCommon extends UniModule {


	/**
	 * Only the first visible WebView found is cleared and reloaded. If none is found, nothing
	 * happens, but the callback still reports success.
	 */
	@UniJSMethod(uiThread = true)
	public void clearCache(UniJSCallback callback) {
		Activity activity = (Activity) mUniSDKInstance.getContext();
		ViewGroup rootView = activity.findViewById(android.R.id.content);
		WebView webView = findVisibleWebView(rootView);
		if (webView != null) {
			// 清除缓存
			webView.clearCache(true);
			// 重新加载页面
			webView.reload();
		}

		JSONObject result = new JSONObject();
		result.put("result","success");
		callback.invoke(result);
	}


	@UniJSMethod(uiThread = true)
	public void clearCacheNoReload(UniJSCallback callback) {
		// The WebView cache is per application, so a throwaway instance clears the same cache the
		// visible pages use without reloading them.
		WebView webView = new WebView(mUniSDKInstance.getContext());
		webView.clearCache(true);
		// 只为清缓存临时创建，用完即销毁
		webView.destroy();
		JSONObject result = new JSONObject();
		result.put("result","success");
		callback.invoke(result);
	}

	/**
	 * Runs js in every WebView under the content view, visible or not. evaluateJavascript is
	 * asynchronous and gets no result callback, so "success" only means the scripts were queued.
	 */
	@UniJSMethod(uiThread = true)
	public void allWebviewEevJs(String js,UniJSCallback callback) {
		Activity activity = (Activity) mUniSDKInstance.getContext();
		ViewGroup rootView = activity.findViewById(android.R.id.content);
		allWebViewEevaluateJs(rootView, js);

		JSONObject result = new JSONObject();
		result.put("result","success");
		callback.invoke(result);
	}

	/**
	 * enable=true clears FLAG_SECURE so screenshots and recording are allowed; false sets it. A
	 * thrown exception is reported as "fail" with its message, and a null callback is skipped.
	 */
	@UniJSMethod(uiThread = true)
	public void setUserCaptureScreen(boolean enable, UniJSCallback callback) {
		JSONObject result = new JSONObject();
		try {
			Window w = ((Activity) mUniSDKInstance.getContext()).getWindow();
			if (enable) {
				w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			result.put("result", "success");
			result.put("enable", enable);
		} catch (Exception e) {
			result.put("result", "fail");
			result.put("enable", enable);
			result.put("msg", e.getMessage());
		}
		if (callback != null) {
			callback.invoke(result);
		}
	}


	/**
	 * Depth-first search that checks later children first and returns the first WebView whose own
	 * visibility is VISIBLE. Ancestors' visibility is not checked, so a WebView inside a hidden
	 * parent can still match. Returns null if none matches.
	 */
	private WebView findVisibleWebView(ViewGroup rootView) {
		// 遍历视图树，查找WebView
		for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
			View childView = rootView.getChildAt(i);
			if (childView instanceof WebView && childView.getVisibility() == View.VISIBLE) {
				// 找到可见的WebView
				return (WebView) childView;
			} else if (childView instanceof ViewGroup) {
				// 递归查找子视图
				WebView webView = findVisibleWebView((ViewGroup) childView);
				if (webView != null) {
					return webView;
				}
			}
		}
		return null;
	}

	/**
	 * Same reverse traversal as findVisibleWebView, but it visits every WebView without checking
	 * visibility and does not search inside a WebView.
	 */
	private void allWebViewEevaluateJs(ViewGroup rootView,String js) {
		for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
			View childView = rootView.getChildAt(i);
			if (childView instanceof WebView) {
				((WebView)childView).evaluateJavascript(js, null);
			} else if (childView instanceof ViewGroup) {
				// 递归查找子视图
				allWebViewEevaluateJs((ViewGroup) childView,js);
			}
		}
	}

	/**
	 * Runs off the UI thread. A null context only makes the User-Agent version "unknown". Both
	 * callbacks are called from OkHttp's worker threads.
	 */
	@UniJSMethod(uiThread = false)
	public void request(JSONObject options, UniJSCallback successCallback, UniJSCallback failCallback) {
		Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
		CyvenorHttpClient.request(context, options, new CyvenorHttpClient.RequestCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				if (successCallback != null) {
					successCallback.invoke(result);
				}
			}

			@Override
			public void onFail(JSONObject result) {
				if (failCallback != null) {
					failCallback.invoke(result);
				}
			}
		});
	}
}
