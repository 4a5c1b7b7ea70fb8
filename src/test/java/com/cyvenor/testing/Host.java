package com.cyvenor.testing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host for the tests and the example: a page Activity, modules given that page, the
 * page's permission requests granted and forwarded, and the screens a module starts run, with their
 * results forwarded.
 */
public final class Host {
    private static ShadowActivity.PermissionsRequest handled;

    private Host() {
    }

    public static Activity page() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static <T extends UniModule> T attach(T module, Activity page) {
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.mWXSDKInstance = module.mUniSDKInstance;
        return module;
    }

    /** Grants the page's last permission request, if any, and forwards it to the module. */
    public static boolean grantPermissions(Activity page, UniModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null || request == handled) {
            return false;
        }
        handled = request;
        Shadows.shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return true;
    }

    /** The next screen the page started for a result, created and resumed, or null. */
    public static ActivityController<? extends Activity> nextScreen(Activity page) {
        ShadowActivity.IntentForResult started = shadowOf(page).peekNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        return screen(started.intent);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> screen(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forwards a finished screen's result to the module; false while the screen is still open. */
    public static boolean forwardResult(Activity page, Activity screen, UniModule module) {
        if (!screen.isFinishing()) {
            return false;
        }
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ShadowActivity shadow = shadowOf(screen);
        module.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        return true;
    }
}
