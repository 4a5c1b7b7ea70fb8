/*
 * Stand-in for the uni-app host's module base class (the host is not part of this project). The
 * host creates the module, gives it the page through both instance fields and forwards the page's
 * permission results, activity results and destroy to it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
