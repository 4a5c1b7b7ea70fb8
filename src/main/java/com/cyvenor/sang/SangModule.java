/*
 * Connects JavaScript calls to the SDK singleton for VPN and sandbox login. init picks an SDK mode
 * and registers this object as the auth result listener. startPasswordAuth and doSmsSecondAuth
 * store their callback in a shared field, and onAuthSuccess, onAuthFailed and onAuthProgress
 * answer through it. A progress report (code 300) saves the next auth type, which doSmsSecondAuth
 * sends back with the SMS code, so init must run first and the password step before the SMS step.
 * Ticket login, SMS resend and logout events answer through their own callbacks.
 */
package com.cyvenor.sang;

import com.alibaba.fastjson.JSONObject;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFGenericNotification;
import com.garsadex.sdk.base.SFGenericNotificationListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSmsMessage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SangModule extends UniModule implements SFAuthResultListener {

	/**
	 * Auth type from the latest onAuthProgress. It stays null until a progress report arrives, and
	 * doSmsSecondAuth passes it on unchanged.
	 */
	private SFAuthType mNextAuthType;
	/**
	 * Callback of the latest password or SMS request. Each new request replaces it, so SDK results
	 * go only to the most recent caller.
	 */
	private UniJSCallback callback;
	private UniJSCallback logoutCallback;

	/**
	 * A single listener instance is kept so that unregisterLogoutListener removes the same object
	 * that registerLogoutListener added.
	 */
	private SFLogoutListener mLogoutListener = new SFLogoutListener() {
		@Override
		public void onLogout(SFLogoutType sfLogoutType, SFBaseMessage sfBaseMessage) {
			JSONObject ret = new JSONObject();
			ret.put("type", sfLogoutType);
			if(sfBaseMessage != null && sfBaseMessage.mErrStr != null) {
				ret.put("message", sfBaseMessage.mErrStr);
			}
			// invokeAndKeepAlive lets one JS callback receive every later logout event, not just
			// the first.
			logoutCallback.invokeAndKeepAlive(ret);
		}
	};

	@UniJSMethod(uiThread = true)
	public void init(String mode, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		SFSDKMode _mode;
		int _version;
		// Maps the mode string to an SDK mode and the version passed to initSDK. MODE_SANDBOX uses
		// 8 and the other three modes use 10. Any other string, such as "MODE_X", gets 401 before
		// the SDK is touched.
		switch (mode) {
			case "MODE_SUPPORT_MUTABLE":
				_mode = SFSDKMode.MODE_SUPPORT_MUTABLE;
				_version = 10;
				break;
			case "MODE_VPN":
				_mode = SFSDKMode.MODE_VPN;
				_version = 10;
				break;
			case "MODE_SANDBOX":
				_mode = SFSDKMode.MODE_SANDBOX;
				_version = 8;
				break;
			case "MODE_VPN_SANDBOX":
				_mode = SFSDKMode.MODE_VPN_SANDBOX;
				_version = 10;
				break;
			default:
				ret.put("code", 401);
				ret.put("message", "mode error");
				callback.invoke(ret);
				return;
		}
		try {
			// The listener is set only after initSDK returns, so a failed init leaves no auth
			// listener registered here.
			SFUemSDK.getInstance().initSDK(mUniSDKInstance.getContext().getApplicationContext(),_mode,_version,null);
			SFUemSDK.getInstance().setAuthResultListener(this);
			ret.put("code", 200);
			callback.invoke(ret);
		} catch (Exception e) {
			ret.put("code", 400);
			ret.put("message", "unknown error");
			callback.invoke(ret);
		}
	}

	@UniJSMethod(uiThread = true)
	public void startAutoTicket(UniJSCallback callback) {
		// One response object is shared by the timeout task and the notification listener, and
		// each sets its code before invoking.
		final JSONObject responseObj = new JSONObject();
		Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			@Override
			public void run(){
				responseObj.put("code", 400);
				callback.invoke(responseObj);
			}
		};
		// If no notification arrives within 3000 ms, the timer thread answers 400.
		timer.schedule(task,3000);
		try {
			// A false result means the ticket flow did not start, so the timer is cancelled and
			// 400 is sent at once.
			boolean isSuccess = SFUemSDK.getInstance().startAutoTicket();
			if(isSuccess) {
				SFUemSDK.getInstance().setGenericNotificationListener(new SFGenericNotificationListener() {
					@Override
					public void onNotify(SFGenericNotification sfGenericNotification) {
						switch (sfGenericNotification.mNotificationType) {
							// Ticket auth success or a proxy connection counts as success, and any
							// other notification type counts as failure. In both cases the pending
							// timeout is cancelled first.
							case SFNotificaitonTypeTicketAuthSuccess:
							case SFNotificaitonTypeConnectedToProxy:
								if (task != null) {
									task.cancel();
								}
								if (timer != null) {
									timer.cancel();
								}
								responseObj.put("code", 200);
								callback.invoke(responseObj);
								break;
							default:
								if (task != null) {
									task.cancel();
								}
								if (timer != null) {
									timer.cancel();
								}
								responseObj.put("code", 400);
								callback.invoke(responseObj);
								break;
						}
					}
				});				
			} else {
				timer.cancel();
				responseObj.put("code", 400);
				callback.invoke(responseObj);
			}
		} catch (Exception e) {
			timer.cancel();
			responseObj.put("code", 400);
			callback.invoke(responseObj);
		}
    }

	@UniJSMethod(uiThread = true)
	public void startPasswordAuth(JSONObject params, UniJSCallback callback) {
		JSONObject responseObj = new JSONObject();
		// Checks run in the order serverAddress, username, password and stop at the first failure.
		// A username without "@", such as "alice", gets 403, while an empty username or an empty
		// password gets 402.
		if(params.getString("serverAddress") == null || params.getString("serverAddress").isEmpty()) {
			responseObj.put("code", 401);
			responseObj.put("message", "serverAddress is null");
			callback.invoke(responseObj);
			return;
		}
		if(params.getString("username") == null || params.getString("username").isEmpty()) {
			responseObj.put("code", 402);
			responseObj.put("message", "username is null");
			callback.invoke(responseObj);
			return;
		} else if(!params.getString("username").contains("@")) {
			responseObj.put("code", 403);
			responseObj.put("message", "username is incorrect format");
			callback.invoke(responseObj);
			return;
		}
		if(params.getString("password") == null || params.getString("password").isEmpty()) {
			responseObj.put("code", 402);
			responseObj.put("message", "password is null");
			callback.invoke(responseObj);
			return;
		}
		
		// The callback is stored before the SDK call so that results sent to the listener methods
		// reach it.
		this.callback = callback;
		SFUemSDK.getInstance().startPasswordAuth(params.getString("serverAddress"), params.getString("username"), params.getString("password"));
    }

	@Override
	public void onAuthSuccess(SFBaseMessage message) {
		JSONObject ret = new JSONObject();
		ret.put("code",200);
		if(this.callback != null) this.callback.invoke(ret);
	}

	@Override
	public void onAuthFailed(SFBaseMessage message) {
		JSONObject ret = new JSONObject();
		if(message != null) {
			// Passes the SDK's own error code and text through. 400 is used only when no message
			// is given.
			ret.put("code",message.mErrCode);
			ret.put("message",message.mErrStr);
		}else{
			ret.put("code",400);
			ret.put("message","unknown error");
		}
		if(this.callback != null) this.callback.invoke(ret);
	}

	@Override
	public void onAuthProgress(SFAuthType sfAuthType, SFBaseMessage message) {
		mNextAuthType = sfAuthType;
		JSONObject ret = new JSONObject();
		ret.put("code",300);
		// Only SMS is named in netAuthType. Other auth types get code 300 without it.
		if(sfAuthType == SFAuthType.AUTH_TYPE_SMS) {
			ret.put("netAuthType","SMS");
		}
		if(message != null) ret.put("data", message);
		if(this.callback != null) this.callback.invoke(ret);
	}

	@UniJSMethod(uiThread = true)
	public void doSmsSecondAuth(String smsCode, UniJSCallback callback) {
		Map<String, String> map = new HashMap<>();
		// The SMS code is sent under this key in the map given to doSecondaryAuth.
		map.put("svpn_inputsms", smsCode);//短信验证码
		this.callback = callback;
		SFUemSDK.getInstance().doSecondaryAuth(mNextAuthType, map);
    }

	@UniJSMethod(uiThread = true)
	public void regetSmsCode(UniJSCallback callback) {
		// The resend result arrives in this listener: 200 when the code was resent, 400 otherwise,
		// plus the SMS message when one is present.
		SFUemSDK.getInstance().getSFAuth().regetSmsCode(new SFRegetSmsListener() {
			@Override
			public void onRegetSmsCode(boolean isSuccess, SFSmsMessage sfSmsMsg) {
				JSONObject ret = new JSONObject();
				if(isSuccess) {
					ret.put("code", 200);
				} else {
					ret.put("code", 400);
				}
				if(sfSmsMsg != null) ret.put("data", sfSmsMsg);
				callback.invoke(ret);
			}
		});
    }

	@UniJSMethod(uiThread = true)
	public void logout(UniJSCallback callback) {
		SFUemSDK.getInstance().logout();
    }
	
	@UniJSMethod(uiThread = true)
	public void registerLogoutListener(UniJSCallback callback) {
		this.logoutCallback = callback;
		SFUemSDK.getInstance().registerLogoutListener(mLogoutListener);
    }

	@UniJSMethod(uiThread = true)
	public void unregisterLogoutListener(UniJSCallback callback) {
		this.logoutCallback = null;
		SFUemSDK.getInstance().unregisterLogoutListener(mLogoutListener);
    }
}
