/*
 * Robolectric tests for the CyvenorCommon module attached to a host activity, covering the
 * screen-capture window flag, clearing and reloading WebViews, running a script in every WebView
 * of the view tree, and HTTP requests sent to a local MockWebServer. Before each test a fresh
 * page, module and server are created, and the server is shut down afterwards. Every module call
 * answers through a JsCallback, and the tests check its last answer. The request answers off the
 * calling thread, so those tests poll for the answer with await before asserting on it.
 */
package com.cyvenor.common;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyvenorCommonTest {
    /**
     * All three fields are rebuilt before each test, so window flags, the content view and queued
     * responses never carry over between tests.
     */
    private Activity page;
    private CyvenorCommon module;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        page = Host.page();
        module = Host.attach(new CyvenorCommon(), page);
        server = new MockWebServer();
        // Port 0 lets the system choose a free port on loopback, and options reads the real URL
        // back through server.url, so no port is hard-coded.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void setUserCaptureScreenTogglesTheSecureFlag() {
        JsCallback callback = new JsCallback();
        // Passing false means capture is not allowed, so the FLAG_SECURE bit is expected to be set
        // in the window flags.
        module.setUserCaptureScreen(false, callback);
        // The flag is tested with a bit mask because the window flags hold many other bits as
        // well.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("success", ((JSONObject) callback.last()).getString("result"));

        // Passing true clears the bit again, and this answer is checked for enable=true rather
        // than for a result field.
        module.setUserCaptureScreen(true, callback);
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(true, ((JSONObject) callback.last()).getBoolean("enable"));
    }

    @Test
    public void clearCacheClearsAndReloadsTheVisibleWebView() {
        // The WebView sits one level inside a FrameLayout, so the module has to search below the
        // content root to find it.
        FrameLayout nested = new FrameLayout(page);
        WebView web = new WebView(page);
        nested.addView(web);
        page.setContentView(nested);
        JsCallback callback = new JsCallback();

        module.clearCache(callback);

        assertTrue(shadowOf(web).wasClearCacheCalled());
        // Exactly one reload is expected after the cache is cleared.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("success", ((JSONObject) callback.last()).getString("result"));
    }

    @Test
    public void clearCacheNoReloadAnswersSuccess() {
        JsCallback callback = new JsCallback();
        // The page has no WebView here, and the call still answers success.
        module.clearCacheNoReload(callback);
        assertEquals("success", ((JSONObject) callback.last()).getString("result"));
    }

    @Test
    public void allWebviewEevJsRunsTheScriptInEveryWebView() {
        FrameLayout root = new FrameLayout(page);
        FrameLayout nested = new FrameLayout(page);
        WebView first = new WebView(page);
        WebView second = new WebView(page);
        // The second WebView is both hidden and nested one level deeper, yet it must get the
        // script too, so the search ignores visibility and depth.
        second.setVisibility(android.view.View.GONE);
        root.addView(first);
        nested.addView(second);
        root.addView(nested);
        page.setContentView(root);
        JsCallback callback = new JsCallback();

        module.allWebviewEevJs("go()", callback);

        assertEquals("go()", shadowOf(first).getLastEvaluatedJavascript());
        assertEquals("go()", shadowOf(second).getLastEvaluatedJavascript());
        assertEquals("success", ((JSONObject) callback.last()).getString("result"));
    }

    /**
     * The URL already has the query x=1, so GET data must be appended with '&'. The data value may
     * be null, and two tests send no data at all.
     */
    private JSONObject options(String method, Object data) {
        JSONObject options = new JSONObject();
        options.put("url", server.url("/api?x=1").toString());
        options.put("method", method);
        options.put("data", data);
        return options;
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 s), and stops once any answer has arrived. It
     * does not fail on timeout itself; the caller's assertions catch a missing answer.
     */
    private static Object await(JsCallback callback) throws InterruptedException {
        for (int i = 0; i < 100 && callback.answers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return callback.last();
    }

    @Test
    public void requestTurnsGetDataIntoAQueryAndParsesJson() throws Exception {
        // The Set-Cookie header should come back as the first entry of the answer's cookies array.
        server.enqueue(new MockResponse().setBody("{\"ok\":true}").addHeader("Set-Cookie", "id=7"));
        JSONObject data = new JSONObject();
        data.put("name", "a b");
        JsCallback success = new JsCallback();
        JsCallback fail = new JsCallback();

        module.request(options("get", data), success, fail);

        JSONObject result = (JSONObject) await(success);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        // Worked case: /api?x=1 plus data {name: "a b"} gives /api?x=1&name=a%20b.
        assertEquals("/api?x=1&name=a%20b", request.getPath());
        assertTrue(request.getHeader("User-Agent").startsWith("Android/"));
        assertEquals(200, result.getIntValue("statusCode"));
        assertEquals(true, result.getJSONObject("data").getBoolean("ok"));
        assertEquals("id=7", result.getJSONArray("cookies").get(0));
        assertEquals("request:ok", result.getString("errMsg"));
        assertTrue(fail.answers.isEmpty());
    }

    @Test
    public void requestSendsAFormBodyAndKeepsANonJsonBodyAsText() throws Exception {
        server.enqueue(new MockResponse().setBody("plain text"));
        JSONObject data = new JSONObject();
        data.put("a", 1);
        // The method is given in upper case here and as "get" in the earlier test, so both
        // spellings are expected to work.
        JSONObject options = options("POST", data);
        JSONObject header = new JSONObject();
        // With this content type the data {a: 1} is sent as the form body a=1 rather than as JSON.
        header.put("Content-Type", "application/x-www-form-urlencoded");
        options.put("header", header);
        JsCallback success = new JsCallback();

        module.request(options, success, new JsCallback());

        JSONObject result = (JSONObject) await(success);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("a=1", request.getBody().readUtf8());
        // A body that does not parse as JSON is returned as plain text in data.
        assertEquals("plain text", result.getString("data"));
    }

    @Test
    public void requestWithoutUrlFails() {
        JsCallback success = new JsCallback();
        JsCallback fail = new JsCallback();
        // Empty options fail at once on the calling thread, so no await is needed, and the success
        // callback never finishes.
        module.request(new JSONObject(), success, fail);
        assertEquals("request:fail invalid url", ((JSONObject) fail.last()).getString("errMsg"));
        assertFalse(success.finished);
    }

    @Test
    public void requestWithSslVerifyOffStillRejectsAnUntrustedCertificate() throws Exception {
        // The certificate is generated fresh for the server's host name and is not in the client's
        // trust store.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("{}"));
        JSONObject options = options("GET", null);
        // sslVerify is set to false, yet the test still expects the handshake to fail with the
        // untrusted certificate.
        options.put("sslVerify", false);
        JsCallback success = new JsCallback();
        JsCallback fail = new JsCallback();

        module.request(options, success, fail);

        // Only the prefix is checked, because the rest of the message depends on the exception
        // that was raised.
        assertTrue(((JSONObject) await(fail)).getString("errMsg").startsWith("request:fail"));
        assertFalse(success.finished);
    }

    @Test
    public void requestToAClosedServerFails() throws Exception {
        JSONObject options = options("GET", null);
        // The URL is built first, while the server still runs, and the server is shut down
        // afterwards, so the request reaches a closed port.
        server.shutdown();
        JsCallback fail = new JsCallback();
        module.request(options, new JsCallback(), fail);
        assertTrue(((JSONObject) await(fail)).getString("errMsg").startsWith("request:fail"));
    }
}
