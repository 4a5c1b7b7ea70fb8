/*
 * Stand-in for the uni-app host's page instance (the host is not part of this project): it answers
 * getContext() with the page Activity.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
