package com.cyvenor.testing;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: does the uni-app host's part for one call. It creates a page, creates the module named
 * by -Dmodule, calls its @UniJSMethod named by -Dmethod with the JSON array -Dargs (each UniJSCallback
 * parameter gets a callback that prints its answers), grants and forwards permission requests, runs
 * the screens the module starts and forwards their results, and lets the main looper run until a
 * callback is done or -Dwait milliseconds (5000) have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void call() throws Exception {
        Activity page = Host.page();
        PackageInfo info = page.getPackageManager().getPackageInfo(page.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(page.getApplication()).grantPermissions(info.requestedPermissions);
        }
        UniModule module = Host.attach((UniModule) Class.forName(System.getProperty("module")).getDeclaredConstructor().newInstance(), page);
        String name = System.getProperty("method");
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name + " in " + module.getClass().getName());
        }
        String argText = System.getProperty("args");
        JSONArray args = argText == null || argText.isEmpty() ? new JSONArray() : JSON.parseArray(argText);
        List<JsCallback> callbacks = new ArrayList<>();
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                JsCallback callback = new JsCallback("callback " + (callbacks.size() + 1));
                callbacks.add(callback);
                values[i] = callback;
            } else {
                values[i] = TypeUtils.cast(next < args.size() ? args.get(next++) : null, types[i], ParserConfig.getGlobalInstance());
            }
        }
        method.invoke(module, values);

        long end = System.currentTimeMillis() + Long.getLong("wait", 5000);
        ActivityController<? extends Activity> screen = null;
        while (System.currentTimeMillis() < end && callbacks.stream().noneMatch(c -> c.finished)) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.grantPermissions(page, module);
            ShadowActivity.IntentForResult started = shadowOf(page).peekNextStartedActivityForResult();
            if (screen == null && started != null && started.intent.getComponent() == null) {
                // The permission request's own intent, which grantPermissions has answered: no screen to run.
                shadowOf(page).getNextStartedActivityForResult();
            } else if (screen == null) {
                screen = Host.nextScreen(page);
            } else if (Host.forwardResult(page, screen.get(), module)) {
                screen = null;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (screen != null) {
            System.out.println("screen still open: " + screen.get().getClass().getName());
        }
    }
}
