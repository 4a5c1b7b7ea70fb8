/*
 * Declares the operations of a security SDK wrapper: setup through initSDK with a Context, mode,
 * log level and a map of extras keyed by SFSDKExtras; several authentication flows; option, policy
 * and config updates; log upload; app whitelisting; and device checks. Results of many calls come
 * back through listener objects, some installed by setters and some passed with the call itself.
 */
package com.garsadex.sdk.base;

import android.content.Context;

import com.garsadex.sdk.entry.SFLaunchEntry;

import java.util.Map;

public interface ISFSecuritySDKWrapper {
    void initSDK(Context context, SFSDKMode SDKMode, int logLevel, Map<SFSDKExtras, String> sdkParams);

    boolean startAutoTicket();

    void startPrimaryAuth(String user, String passwd, String randCode);

    void startThirdAuth(String thirdToken, Map<String, String> thirdInfo);

    void setAuthResultListener(SFAuthResultListener authResultListener);

    void setGenericNotificationListener(SFGenericNotificationListener notificationListener);

    void startPrimaryForgetPwdAuth(String user);

    void getPswStrategy(SFGetPswStrategyListener getPswStrategyListener);

    void resetPassword(String oldPwd, String newPwd, SFResetPasswordListener resetPasswordListener);

    boolean allowResetPassword();

    void startPrimarySmsAuth(String user, String randCode);

    void regetSmsCode(SFRegetSmsListener regetSmsListener);

    /**
     * Variant of regetSmsCode that also takes an authId string along with the listener.
     */
    void regetSmsCodeWidthAuthId(String authId, SFRegetSmsListener regetSmsListener);

    void regetRandCode(SFRegetRandCodeListener regetRandCodeListener);

    void cancelAuth();

    void setSDKOptions(SFSDKOptions sdkOption, String value);

    void startPasswordAuth(String user, String passwd, String randCode);

    void startCertAuth(String user, String clientCert, String certPasswd);

    void startSessionAuth(String user, String session);

    void startExclusiveDingTalkAuth(String authCode, Map<String, String> extraInfo);

    String getSession();

    void setTrustDeviceListener(SFTrustDeviceListener trustDeviceListener);

    void uploadLog(String timeStamp);

    void reUploadLog(String enTag);

    void refuseUploadLog(String enTag);

    void setUploadLogListener(SFUploadLogListener logListener);

    /**
     * Logout listeners use register, unregister and clear calls, unlike the other listener kinds,
     * which each have one setter or are passed per call.
     */
    void registerLogoutListener(SFLogoutListener logoutListener);

    void unregisterLogoutListener(SFLogoutListener logoutListener);

    void clearLogoutListeners();

    long getSocks5ProxyPort();

    /**
     * Package names and signatures go in as two separate arrays and come back through two separate
     * getters.
     */
    void setWhiteAppList(String[] packageNames, String[] signatures);

    String[] getWhiteAppList();

    String[] getWhiteSignatureList();

    void setTunnelStatusListener(SFTunnelStatusListener sfTunnelStatusListener);

    boolean isNeedMigrateData(Context context);

    void doMigrateSandBoxData(Context context);

    /**
     * updatePolicy, setNetworkWhitelist and updateConfig each take a JSON string and return a
     * boolean.
     */
    boolean updatePolicy(String policyJsonStr);

    boolean setNetworkWhitelist(String networklistJsonStr);

    /**
     * Takes the URL, HTTP method and body as strings; the result is given to the listener, since
     * the method returns nothing.
     */
    void commonHttpsRequest(String urlLink, String method, String body, SFCommonHttpsRequestListener commonHttpsRequestListener);

    boolean isKeyguardSecure(Context context);

    void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener appLaunchListener);

    String getSdkVersion();

    boolean isDeviceRooted();

    void doSecondaryAuth(SFAuthType authType, Map<String, String> otherParams);

    boolean updateConfig(String paramsJsonStr);

    SFAuthStatus getAuthStatus();

    boolean isRunOnEmulator();

    void enableDebugLog(boolean isEnable);

    void clearApplicationData(Context context);

    boolean needProcess(String processName);

    void logout();

    boolean isInRescueState();
    String getSDKOptions(SFSDKOptions sdkoption);
    String packLog(String type);
    boolean isSDPServer();

    String getSDKLogDir();
}
