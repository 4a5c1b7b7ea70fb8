/*
 * Drives SangModule against the SFUemSDK, which reads its accounts from the properties file named
 * by a system property. In that file, ann signs in with a password alone, while bob also needs an
 * SMS code as a second step. Each test gets a module initialised in MODE_VPN, reads answers after
 * idling the main looper and takes SMS codes from the SDK's latest log line. The tests cover init
 * modes, parameter checks, password and SMS sign-in, resent codes, auto ticket and the logout
 * listener.
 */
package com.cyvenor.sang;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFEventType;
import com.garsadex.sdk.base.SFLogoutType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SangModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SangModule module;

    @Before
    public void setUp() throws Exception {
        File accounts = folder.newFile("accounts.properties");
        // Both accounts have a password, and the sms key marks bob for a second SMS step.
        Files.write(accounts.toPath(), Arrays.asList("password.ann@corp=pw-ann", "password.bob@corp=pw-bob", "sms.bob@corp=true"));
        // Set before the module initialises the SDK; tearDown clears it so it does not reach other
        // test classes.
        System.setProperty(SFUemSDK.ACCOUNTS_SETTING, accounts.getPath());
        module = started();
    }

    @After
    public void tearDown() {
        System.clearProperty(SFUemSDK.ACCOUNTS_SETTING);
    }

    /**
     * A new module on a fresh page; startAutoTicketNeedsAnEarlierSignIn uses a second one to show
     * a sign-in outlasts the module.
     */
    private static SangModule started() {
        SangModule module = Host.attach(new SangModule(), Host.page());
        module.init("MODE_VPN", new JsCallback());
        return module;
    }

    private static JSONObject answer(JsCallback callback) {
        // Answers are posted to the main looper, so it is run before the last answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (JSONObject) callback.last();
    }

    private JSONObject signIn(String serverAddress, String username, String password) {
        JSONObject params = new JSONObject();
        params.put("serverAddress", serverAddress);
        params.put("username", username);
        params.put("password", password);
        JsCallback callback = new JsCallback();
        module.startPasswordAuth(params, callback);
        return answer(callback);
    }

    private static String loggedSmsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SFUemSDK");
        // The code is the last space-separated word of the latest SFUemSDK log message.
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    private JSONObject smsAuth(String code) {
        JsCallback callback = new JsCallback();
        module.doSmsSecondAuth(code, callback);
        return answer(callback);
    }

    private JSONObject regetSmsCode() {
        JsCallback callback = new JsCallback();
        module.regetSmsCode(callback);
        return answer(callback);
    }

    private JSONObject startAutoTicket() {
        JsCallback callback = new JsCallback();
        module.startAutoTicket(callback);
        return answer(callback);
    }

    @Test
    public void initAnswers200ForEachModeAnd401ForAnUnknownOne() {
        for (String mode : new String[]{"MODE_SUPPORT_MUTABLE", "MODE_VPN", "MODE_SANDBOX", "MODE_VPN_SANDBOX"}) {
            JsCallback callback = new JsCallback();
            module.init(mode, callback);
            assertEquals(mode, 200, answer(callback).getIntValue("code"));
            // init also switches the SDK to the named mode.
            assertEquals(mode, SFUemSDK.getInstance().getSDKMode().name());
        }
        JsCallback callback = new JsCallback();
        module.init("MODE_OTHER", callback);
        assertEquals(401, answer(callback).getIntValue("code"));
    }

    @Test
    public void sdkEventTypesMapBackFromTheirCodes() {
        for (SFEventType type : SFEventType.values()) {
            // Each event type maps back from its integer code to itself.
            assertEquals(type, SFEventType.valueOf(type.intValue()));
        }
    }

    @Test
    public void initAnswers400WhenTheSdkThrows() {
        // A context without an application context makes the SDK's initialisation throw, which
        // init answers with 400.
        Context noApplication = new ContextWrapper(Host.page()) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        };
        module.mUniSDKInstance = new UniSDKInstance(noApplication);
        JsCallback callback = new JsCallback();
        module.init("MODE_VPN", callback);
        assertEquals(400, answer(callback).getIntValue("code"));
    }

    @Test
    public void startPasswordAuthChecksItsParametersInOrder() {
        // The server address is checked first (401), then the username (402 when empty, 403 for
        // "ann", which "ann@corp" passes), then the password.
        assertEquals(401, signIn(null, null, null).getIntValue("code"));
        assertEquals(402, signIn("vpn.corp", "", null).getIntValue("code"));
        assertEquals(403, signIn("vpn.corp", "ann", null).getIntValue("code"));
        JSONObject noPassword = signIn("vpn.corp", "ann@corp", "");
        // 402 serves both an empty username and an empty password; only the message tells them
        // apart.
        assertEquals(402, noPassword.getIntValue("code"));
        assertEquals("password is null", noPassword.getString("message"));
    }

    @Test
    public void startPasswordAuthSignsInAGoodAccount() {
        assertEquals(200, signIn("vpn.corp", "ann@corp", "pw-ann").getIntValue("code"));
    }

    @Test
    public void startPasswordAuthPassesOnTheGatewaysFailure() {
        JSONObject answer = signIn("vpn.corp", "ann@corp", "pw-bob");
        // A wrong password comes back with the SDK's own error code and message.
        assertEquals(SFUemSDK.ERR_ACCOUNT, answer.getIntValue("code"));
        assertEquals("wrong account or password", answer.getString("message"));
    }

    @Test
    public void smsAccountSignsInWithTheCodeFromTheLog() {
        JSONObject step = signIn("vpn.corp", "bob@corp", "pw-bob");
        assertEquals(300, step.getIntValue("code"));
        // A correct password for an SMS account answers 300 and names the second step.
        assertEquals("SMS", step.getString("netAuthType"));

        assertEquals(200, smsAuth(loggedSmsCode()).getIntValue("code"));
    }

    @Test
    public void doSmsSecondAuthPassesOnTheGatewaysFailureForAWrongCode() {
        signIn("vpn.corp", "bob@corp", "pw-bob");
        // Picks a code certain to differ from the logged one.
        String wrong = loggedSmsCode().equals("000000") ? "000001" : "000000";
        JSONObject answer = smsAuth(wrong);
        assertEquals(SFUemSDK.ERR_SMS_CODE, answer.getIntValue("code"));
        assertEquals("wrong SMS code", answer.getString("message"));
    }

    @Test
    public void regetSmsCodeAnswers200OnlyWhileAnSmsStepIsPending() {
        assertEquals(400, regetSmsCode().getIntValue("code"));

        signIn("vpn.corp", "bob@corp", "pw-bob");
        assertEquals(200, regetSmsCode().getIntValue("code"));
        // Resending logs a second code, and the latest one signs in.
        assertEquals(2, ShadowLog.getLogsForTag("SFUemSDK").size());
        assertEquals(200, smsAuth(loggedSmsCode()).getIntValue("code"));
    }

    @Test
    public void startAutoTicketNeedsAnEarlierSignIn() {
        assertEquals(400, startAutoTicket().getIntValue("code"));

        signIn("vpn.corp", "ann@corp", "pw-ann");
        // A new module, after the earlier sign-in, can start an auto ticket, so the sign-in
        // outlasts the module instance.
        module = started();
        assertEquals(200, startAutoTicket().getIntValue("code"));
    }

    @Test
    public void logoutReachesTheRegisteredCallbackUntilUnregistered() {
        JsCallback logouts = new JsCallback();
        module.registerLogoutListener(logouts);
        signIn("vpn.corp", "ann@corp", "pw-ann");

        module.logout(new JsCallback());
        // Logout reaches the registered listener with the user logout type and drops the sign-in,
        // so auto ticket answers 400 again.
        assertEquals(SFLogoutType.LOGOUT_TYPE_USER, answer(logouts).get("type"));
        assertEquals(400, startAutoTicket().getIntValue("code"));

        module.unregisterLogoutListener(new JsCallback());
        module.logout(new JsCallback());
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the second logout adds no answer to the listener.
        assertEquals(1, logouts.answers.size());
    }
}
