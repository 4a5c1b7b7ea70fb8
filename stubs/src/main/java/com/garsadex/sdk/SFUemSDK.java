/*
 * Stand-in for the VPN SDK's core (native, not served) and its gateway, a sign-in service that can't
 * be had here. The gateway's accounts come from the properties file named by the system property
 * sang.gateway.accounts: "password.<account>=<password>" for each account, and "sms.<account>=true"
 * for an account that must also enter an SMS code. The SMS code "sent" to the phone is written to
 * the log (tag SFUemSDK). The ticket of a sign-in is kept in the app's preferences. Every answer
 * reaches its listener through the main looper, after the call has returned; the calls come from the
 * main thread.
 */
package com.garsadex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFGenericNotification;
import com.garsadex.sdk.base.SFGenericNotificationListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFSDKMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SFUemSDK {
    public static final String ACCOUNTS_SETTING = "sang.gateway.accounts";
    private static final int ERR_GATEWAY = 1000;
    public static final int ERR_ACCOUNT = 1001;
    public static final int ERR_SMS_CODE = 1002;
    private static final int ERR_NO_SMS_STEP = 1003;
    private static final String TAG = "SFUemSDK";
    private static final String TICKET = "ticket";
    private static final SFUemSDK INSTANCE = new SFUemSDK();

    private final SecureRandom random = new SecureRandom();
    private final List<SFLogoutListener> logoutListeners = new ArrayList<>();
    private final SFAuth auth = new SFAuth();
    private SharedPreferences store;
    private SFSDKMode mode;
    private Handler main;
    private SFAuthResultListener authListener;
    private SFGenericNotificationListener notificationListener;
    private String smsAccount;
    private String smsCode;

    public static SFUemSDK getInstance() {
        return INSTANCE;
    }

    /** Starts a fresh session: no SMS step pending; a ticket from an earlier sign-in stays. */
    public void initSDK(Context context, SFSDKMode mode, int version, Map<String, String> params) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        store = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        this.mode = mode;
        main = new Handler(Looper.getMainLooper());
        smsAccount = null;
        smsCode = null;
    }

    /** The mode the last initSDK was given. */
    public SFSDKMode getSDKMode() {
        return mode;
    }

    public void setAuthResultListener(SFAuthResultListener listener) {
        authListener = listener;
    }

    public void setGenericNotificationListener(SFGenericNotificationListener listener) {
        notificationListener = listener;
    }

    public void startPasswordAuth(String serverAddress, String account, String password) {
        Properties accounts = new Properties();
        String path = System.getProperty(ACCOUNTS_SETTING);
        try (InputStream in = new FileInputStream(path == null ? "" : path)) {
            accounts.load(in);
        } catch (IOException e) {
            failed(ERR_GATEWAY, "gateway unreachable: " + e.getMessage());
            return;
        }
        if (!password.equals(accounts.getProperty("password." + account))) {
            failed(ERR_ACCOUNT, "wrong account or password");
        } else if (Boolean.parseBoolean(accounts.getProperty("sms." + account))) {
            smsAccount = account;
            sendSmsCode();
            main.post(() -> authListener.onAuthProgress(SFAuthType.AUTH_TYPE_SMS, null));
        } else {
            signedIn();
        }
    }

    public void doSecondaryAuth(SFAuthType type, Map<String, String> params) {
        if (type != SFAuthType.AUTH_TYPE_SMS || smsCode == null) {
            failed(ERR_NO_SMS_STEP, "no SMS step pending");
        } else if (!smsCode.equals(params.get("svpn_inputsms"))) {
            failed(ERR_SMS_CODE, "wrong SMS code");
        } else {
            signedIn();
        }
    }

    /** True when a ticket from an earlier sign-in is kept; ticket-auth-success is then notified. */
    public boolean startAutoTicket() {
        if (store.getString(TICKET, null) == null) {
            return false;
        }
        main.post(() -> notificationListener.onNotify(
                new SFGenericNotification(SFGenericNotification.SFNotificationType.SFNotificaitonTypeTicketAuthSuccess)));
        return true;
    }

    public SFAuth getSFAuth() {
        return auth;
    }

    public void logout() {
        store.edit().remove(TICKET).apply();
        smsAccount = null;
        smsCode = null;
        for (SFLogoutListener listener : logoutListeners) {
            main.post(() -> listener.onLogout(SFLogoutType.LOGOUT_TYPE_USER, null));
        }
    }

    public void registerLogoutListener(SFLogoutListener listener) {
        logoutListeners.add(listener);
    }

    public void unregisterLogoutListener(SFLogoutListener listener) {
        logoutListeners.remove(listener);
    }

    private void sendSmsCode() {
        smsCode = String.format("%06d", random.nextInt(1000000));
        Log.i(TAG, "SMS code for " + smsAccount + ": " + smsCode);
    }

    private void signedIn() {
        smsAccount = null;
        smsCode = null;
        store.edit().putString(TICKET, UUID.randomUUID().toString()).apply();
        main.post(() -> authListener.onAuthSuccess(null));
    }

    private void failed(int code, String text) {
        SFBaseMessage message = new SFBaseMessage(code, text, null);
        main.post(() -> authListener.onAuthFailed(message));
    }

    /** The sign-in calls of the SDK. */
    public class SFAuth {
        /** Sends a new code while an SMS step is pending. */
        public void regetSmsCode(SFRegetSmsListener listener) {
            boolean pending = smsCode != null;
            if (pending) {
                sendSmsCode();
            }
            main.post(() -> listener.onRegetSmsCode(pending, null));
        }
    }
}
